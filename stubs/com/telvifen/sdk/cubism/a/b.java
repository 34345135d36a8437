// Stand-in for a class of the native model runtime binding (obfuscated name kept as the callers
// use it), which is not part of this build.
package com.telvifen.sdk.cubism.a;

/** Holder of the runtime's exceptions. */
public final class b {

    private b() {
    }

    /** A file could not be read as the format it should have. */
    public static class a_2 extends Exception {
        public a_2(String message) {
            super(message);
        }
    }
}
