/*
 * Holds point data in the same layout as the line renderer: a flat position array, an index array,
 * the number of indices to draw, and the point size in pixels. Replacing positions or indices, or
 * calling updateMeshData after editing them in place, marks both buffer objects dirty. setStep
 * keeps the position buffer's step size equal to step.
 */
package com.telvifen.graphics3d.component;

import com.telvifen.graphics3d.material.GMaterial;
import com.telvifen.graphics3d.mesh.MeshUtils;
import com.telvifen.graphics3d.mesh.buffers.FloatBufferObject;
import com.telvifen.graphics3d.mesh.buffers.IntBufferObject;

/**
 * 点の集まりを、画面上で [getPointSize] ピクセル角の四角として描く。
 */
public class GPointRenderer extends AGRenderer {
    /**
     * Stored by reference, so in-place edits need a call to updateMeshData afterwards.
     */
    private float[] positions = new float[0];
    private int[] indices = new int[0];
    /**
     * Starts at 3, matching the step size the position buffer is constructed with.
     */
    private int step = 3;
    /** 描く点の数（indices の先頭から） */
    private int pointCount = 0;
    private float pointSize = 4f;

    private final FloatBufferObject positionsBuffer = new FloatBufferObject(3, MeshUtils.Usage.DYNAMIC_DRAW);
    private final IntBufferObject indicesBuffer = new IntBufferObject(1, MeshUtils.Usage.DYNAMIC_DRAW);

    public GPointRenderer() {
        this(null);
    }

    public GPointRenderer(GMaterial material) {
        super(material);
    }

    public float[] getPositions() {
        return positions;
    }

    public void setPositions(float[] positions) {
        this.positions = positions;
        updateMeshData();
    }

    public int[] getIndices() {
        return indices;
    }

    public void setIndices(int[] indices) {
        this.indices = indices;
        updateMeshData();
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
        // Updates the buffer's step size only; the buffers are not marked dirty.
        positionsBuffer.setStepSize(step);
    }

    public int getPointCount() {
        return pointCount;
    }

    public void setPointCount(int pointCount) {
        // Only the count changes; neither buffer is marked dirty.
        this.pointCount = pointCount;
    }

    public float getPointSize() {
        return pointSize;
    }

    public void setPointSize(float pointSize) {
        this.pointSize = pointSize;
    }

    /** positions / indices の中身を変えたことを知らせる */
    public void updateMeshData() {
        positionsBuffer.markDirty();
        indicesBuffer.markDirty();
    }

    public FloatBufferObject getPositionsBuffer() {
        return positionsBuffer;
    }

    public IntBufferObject getIndicesBuffer() {
        return indicesBuffer;
    }
}
