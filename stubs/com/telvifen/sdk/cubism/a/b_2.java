// Stand-in for a class of the native model runtime binding (obfuscated name kept as the callers
// use it), which is not part of this build: starting the runtime only reports, through the
// configured logger, that no native runtime is present and what the stand-in reads instead.
package com.telvifen.sdk.cubism.a;

import java.util.function.Consumer;

/** Start-up of the native runtime. */
public final class b_2 {

    private static a_2 option = new a_2();

    private b_2() {
    }

    /** Start-up options: where the runtime's messages go and from which level. */
    public static class a_2 {
        /** The lowest level logged. */
        public c_2.a_2 b = c_2.a_2.INFO;

        private Consumer<String> logger = message -> {
        };

        /** Sends the runtime's messages to [logger]. */
        public void a(Consumer<String> logger) {
            this.logger = logger;
        }
    }

    /** Sets the start-up options. */
    public static void a(a_2 startupOption) {
        option = startupOption;
    }

    /** Starts the runtime; without a native runtime it only says so. */
    public static void a() {
        option.logger.accept("native model runtime not present; models exported by this editor are read in its stead");
    }
}
