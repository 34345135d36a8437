// Stand-in for the native model runtime binding (its core library), which is not part of
// this build.
package com.telvifen.sdk.cubism.core;

/** One part of a {@link CubismModel}. */
public final class CubismPartView {

    private final int index;
    private final String id;
    private final int parentPartIndex;
    private final int offscreenIndices;
    private final float opacity;

    CubismPartView(int index, String id, int parentPartIndex, int offscreenIndices, float opacity) {
        this.index = index;
        this.id = id;
        this.parentPartIndex = parentPartIndex;
        this.offscreenIndices = offscreenIndices;
        this.opacity = opacity;
    }

    public int getIndex() {
        return index;
    }

    public String getId() {
        return id;
    }

    /** Index of the parent part; -1 at the root. */
    public int getParentPartIndex() {
        return parentPartIndex;
    }

    /** Index of the offscreen the part is drawn through; -1 for none. */
    public int getOffscreenIndices() {
        return offscreenIndices;
    }

    public float getOpacity() {
        return opacity;
    }
}
