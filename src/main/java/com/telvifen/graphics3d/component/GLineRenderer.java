/*
 * Holds the data and settings for a set of line segments: a flat array of point coordinates, an
 * index array read in pairs, and the width and stipple settings. Replacing either array through
 * its setter marks both buffer objects dirty, as does calling updateMeshData after editing an
 * array in place. setStep keeps the position buffer's step size equal to step. maxLineWidth is
 * static, so a single value applies to every line renderer.
 */
package com.telvifen.graphics3d.component;

import com.telvifen.graphics3d.material.GMaterial;
import com.telvifen.graphics3d.mesh.MeshUtils;
import com.telvifen.graphics3d.mesh.buffers.FloatBufferObject;
import com.telvifen.graphics3d.mesh.buffers.IntBufferObject;
import com.telvifen.type.CColor;

/**
 * 線分の集まりを描く。positions に [getStep] 要素ずつの点を、indices に2つずつ線分の端点の番号を持つ。
 *
 * 線の太さは画面上のピクセルで、ジオメトリシェーダで帯に広げて描く。
 */
public class GLineRenderer extends AGRenderer {
    /** 全ての線の太さの上限（ピクセル） */
    private static float maxLineWidth = 10f;

    /**
     * Stored by reference, not copied, and getPositions returns this same array, so in-place edits
     * need a call to updateMeshData afterwards.
     */
    private float[] positions = new float[0];
    /**
     * Only the first linePointCount entries are drawn, read two per segment; for example,
     * linePointCount 6 draws the first three segments.
     */
    private int[] indices = new int[0];
    /**
     * Starts at 3 to match the step size the position buffer is constructed with.
     */
    private int step = 3;
    /** 描く端点の数（indices の先頭から） */
    private int linePointCount = 0;
    private CColor lineColor = CColor.Companion.defaultColor();
    private CColor lineColor2 = CColor.Companion.defaultColor();
    private float lineWidth = 1f;
    private float stippleRepeatLength = 4f;
    /**
     * With the defaults 4 and 3, each 4-pixel period has 3 pixels of lineColor and 1 pixel of
     * lineColor2.
     */
    private float stippleColor1Length = 3f;

    private final FloatBufferObject positionsBuffer = new FloatBufferObject(3, MeshUtils.Usage.DYNAMIC_DRAW);
    /**
     * Step size 1, so each index is one element.
     */
    private final IntBufferObject indicesBuffer = new IntBufferObject(1, MeshUtils.Usage.DYNAMIC_DRAW);

    public GLineRenderer() {
        this(null);
    }

    public GLineRenderer(GMaterial material) {
        super(material);
    }

    public static float getMaxLineWidth() {
        return maxLineWidth;
    }

    public static void setMaxLineWidth(float width) {
        maxLineWidth = width;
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

    /** 1点の要素数（2 または 3） */
    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
        // The buffer's step size follows step, so a change from 3 to 2 also reaches the buffer;
        // neither buffer is marked dirty here.
        positionsBuffer.setStepSize(step);
    }

    public int getLinePointCount() {
        return linePointCount;
    }

    public void setLinePointCount(int linePointCount) {
        // Only the count changes; neither buffer is marked dirty.
        this.linePointCount = linePointCount;
    }

    /** 線を全て消す（配列の大きさは残す） */
    public void clearLines() {
        linePointCount = 0;
        updateMeshData();
    }

    /** positions / indices の中身を変えたことを知らせる */
    public void updateMeshData() {
        positionsBuffer.markDirty();
        indicesBuffer.markDirty();
    }

    public CColor getLineColor() {
        return lineColor;
    }

    /** 線の色。マテリアルの baseColor に乗算される */
    public void setLineColor(CColor lineColor) {
        this.lineColor = lineColor;
    }

    /** 破線のもう一方の色 */
    public CColor getLineColor2() {
        return lineColor2;
    }

    public void setLineColor2(CColor lineColor2) {
        this.lineColor2 = lineColor2;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    /** 破線の1周期の長さ（ピクセル） */
    public float getStippleRepeatLength() {
        return stippleRepeatLength;
    }

    public void setStippleRepeatLength(float stippleRepeatLength) {
        this.stippleRepeatLength = stippleRepeatLength;
    }

    /** 1周期のうち lineColor で描く長さ（ピクセル） */
    public float getStippleColor1Length() {
        return stippleColor1Length;
    }

    public void setStippleColor1Length(float stippleColor1Length) {
        this.stippleColor1Length = stippleColor1Length;
    }

    public FloatBufferObject getPositionsBuffer() {
        return positionsBuffer;
    }

    public IntBufferObject getIndicesBuffer() {
        return indicesBuffer;
    }
}
