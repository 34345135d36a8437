// Stand-in for the native model runtime binding (its core library), which is not part of
// this build.
package com.telvifen.sdk.cubism.core;

import java.util.Arrays;

/** One drawable (art mesh) of a {@link CubismModel}. */
public final class CubismDrawableView {

    private final CubismDrawables drawables;
    private final int index;
    private final String id;
    private final int parentPartIndex;
    private final int textureIndex;
    private final short[] indices;
    private float[] vertexPositions;
    private final float[] vertexUvs;
    private final int[] masks;
    private float opacity;
    private final int blendMode;
    private final byte constantFlag;
    private byte dynamicFlag;

    CubismDrawableView(CubismDrawables drawables, int index, String id, int parentPartIndex, int textureIndex,
                       short[] indices, float[] vertexPositions, float[] vertexUvs, int[] masks, float opacity,
                       int blendMode, byte constantFlag, byte dynamicFlag) {
        this.drawables = drawables;
        this.index = index;
        this.id = id;
        this.parentPartIndex = parentPartIndex;
        this.textureIndex = textureIndex;
        this.indices = indices;
        this.vertexPositions = vertexPositions;
        this.vertexUvs = vertexUvs;
        this.masks = masks;
        this.opacity = opacity;
        this.blendMode = blendMode;
        this.constantFlag = constantFlag;
        this.dynamicFlag = dynamicFlag;
    }

    /**
     * Takes the state of the model's last update; the dynamic flags tell what changed with it
     * ([renderOrderChanged] for the render order).
     */
    void update(float[] vertexPositions, float opacity, boolean renderOrderChanged) {
        int flag = ((opacity > 0) != (this.opacity > 0) ? 1 : 0) | (opacity != this.opacity ? 1 << 2 : 0)
                | (renderOrderChanged ? 1 << 4 : 0) | (Arrays.equals(vertexPositions, this.vertexPositions) ? 0 : 1 << 5);
        this.vertexPositions = vertexPositions;
        this.opacity = opacity;
        this.dynamicFlag = (byte) flag;
    }

    public CubismDrawables getDrawables() {
        return drawables;
    }

    public int getIndex() {
        return index;
    }

    public String getId() {
        return id;
    }

    /** Index of the part the drawable belongs to; -1 at the root. */
    public int getParentPartIndex() {
        return parentPartIndex;
    }

    public int getTextureIndex() {
        return textureIndex;
    }

    /** Triangle vertex indices, three per triangle. */
    public short[] getIndices() {
        return indices;
    }

    /** x, y per vertex, in model units. */
    public float[] getVertexPositions() {
        return vertexPositions;
    }

    /** u, v per vertex. */
    public float[] getVertexUvs() {
        return vertexUvs;
    }

    /** Indices of the drawables that mask this one; -1 for none. */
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

    public byte getDynamicFlag() {
        return dynamicFlag;
    }
}
