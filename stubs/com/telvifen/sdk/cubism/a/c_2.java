// Stand-in for a class of the native model runtime binding (obfuscated name kept as the callers
// use it), which is not part of this build.
package com.telvifen.sdk.cubism.a;

/** Holder of the runtime's log levels. */
public final class c_2 {

    private c_2() {
    }

    /** Log level of the runtime's messages. */
    public enum a_2 {
        INFO
    }
}
