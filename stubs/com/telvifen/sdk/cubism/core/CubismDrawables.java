// Stand-in for the native model runtime binding (its core library), which is not part of
// this build.
package com.telvifen.sdk.cubism.core;

/** The drawables of a {@link CubismModel}, as seen from one of them. */
public final class CubismDrawables {

    private final String[] ids;

    CubismDrawables(String[] ids) {
        this.ids = ids;
    }

    /** The ids of all drawables, by drawable index. */
    public String[] getIds() {
        return ids;
    }
}
