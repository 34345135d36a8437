// Stand-in for the native model runtime binding (its core library), which is not part of
// this build.
package com.telvifen.sdk.cubism.core;

/** One offscreen (a part drawn through its own buffer) of a {@link CubismModel}. */
public final class CubismOffscreenRenderingView {

    private final int index;
    private final int[] masks;
    private final float opacity;
    private final int blendMode;
    private final byte constantFlag;

    CubismOffscreenRenderingView(int index, int[] masks, float opacity, int blendMode, byte constantFlag) {
        this.index = index;
        this.masks = masks;
        this.opacity = opacity;
        this.blendMode = blendMode;
        this.constantFlag = constantFlag;
    }

    public int getIndex() {
        return index;
    }

    /** Indices of the drawables that mask the offscreen. */
    public int[] getMasks() {
        return masks;
    }

    public float getOpacity() {
        return opacity;
    }

    /** Colour blend in the low 8 bits, alpha blend in bits 8-15. */
    public int getBlendMode() {
        return blendMode;
    }

    public byte getConstantFlag() {
        return constantFlag;
    }
}
