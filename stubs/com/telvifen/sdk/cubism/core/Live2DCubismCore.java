// Stand-in for the native model runtime binding (its core library), which is not part of
// this build. It reports that no native runtime is present.
package com.telvifen.sdk.cubism.core;

/** Entry of the native model runtime. */
public final class Live2DCubismCore {

    /** What {@link #getVersion()} reports without a native runtime. */
    public static final String NOT_PRESENT = "not available";

    private Live2DCubismCore() {
    }

    /** The version of the native runtime; {@link #NOT_PRESENT}, as none is present. */
    public static String getVersion() {
        return NOT_PRESENT;
    }
}
