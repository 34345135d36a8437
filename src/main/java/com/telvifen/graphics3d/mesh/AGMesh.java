/*
 * Holds a mesh as flat arrays of positions, UVs, optional normals and triangle indices. Each array
 * is paired with a GPU buffer object, and replacing an array through its setter flags that buffer
 * dirty. The subclass fixes how many floats make up one position through getDimension, which also
 * sizes the position buffer. getIndexCount can limit drawing to a prefix of the indices, and
 * contains runs a 2D point-in-triangle test over the same arrays.
 */
package com.telvifen.graphics3d.mesh;

import com.telvifen.graphics3d.mesh.buffers.FloatBufferObject;
import com.telvifen.graphics3d.mesh.buffers.IntBufferObject;

/**
 * 頂点（位置・UV・法線）と三角形のインデックスを持つメッシュ。位置の次元は [getDimension]。
 *
 * 配列を差し替えると対応するGLバッファを更新対象にする。配列の中身を書き換えたときは
 * getPositionsBuffer().markDirty() などで知らせる。
 */
public abstract class AGMesh {
    /**
     * Arrays start empty rather than null, so getVertexCount and getIndexCount give 0 on a fresh
     * mesh; only normals start null and stay optional.
     */
    private float[] positions = new float[0];
    private float[] uvs = new float[0];
    private float[] normals = null;
    private int[] indices = new int[0];
    /** 負のときは indices 全体を描く */
    private int indexCount = -1;

    /**
     * Built in the constructor because its component count comes from getDimension; an override
     * must return a constant and not read subclass fields, which are not yet set while this
     * constructor runs.
     */
    private final FloatBufferObject positionsBuffer;
    private final FloatBufferObject uvsBuffer = new FloatBufferObject(2, MeshUtils.Usage.DYNAMIC_DRAW);
    private final FloatBufferObject normalsBuffer = new FloatBufferObject(3, MeshUtils.Usage.DYNAMIC_DRAW);
    private final IntBufferObject indicesBuffer = new IntBufferObject(1, MeshUtils.Usage.DYNAMIC_DRAW);

    protected AGMesh() {
        positionsBuffer = new FloatBufferObject(getDimension(), MeshUtils.Usage.DYNAMIC_DRAW);
    }

    /** 1頂点の位置の要素数（2 または 3） */
    public abstract int getDimension();

    public float[] getPositions() {
        return positions;
    }

    public void setPositions(float[] positions) {
        this.positions = positions;
        positionsBuffer.markDirty();
    }

    public float[] getUvs() {
        return uvs;
    }

    public void setUvs(float[] uvs) {
        this.uvs = uvs;
        uvsBuffer.markDirty();
    }

    public float[] getNormals() {
        return normals;
    }

    public void setNormals(float[] normals) {
        this.normals = normals;
        normalsBuffer.markDirty();
    }

    public int[] getIndices() {
        return indices;
    }

    public void setIndices(int[] indices) {
        this.indices = indices;
        indicesBuffer.markDirty();
    }

    /** 描くインデックスの数 */
    public int getIndexCount() {
        // A negative count means all indices; otherwise the count is capped by the array, so an
        // indexCount of 9 with 6 indices draws 6.
        return indexCount < 0 ? indices.length : Math.min(indexCount, indices.length);
    }

    public void setIndexCount(int indexCount) {
        this.indexCount = indexCount;
    }

    public int getVertexCount() {
        // Integer division drops a partial vertex: 7 floats with dimension 2 give 3 vertices.
        return positions.length / getDimension();
    }

    public FloatBufferObject getPositionsBuffer() {
        return positionsBuffer;
    }

    public FloatBufferObject getUvsBuffer() {
        return uvsBuffer;
    }

    public FloatBufferObject getNormalsBuffer() {
        return normalsBuffer;
    }

    public IntBufferObject getIndicesBuffer() {
        return indicesBuffer;
    }

    /** 全ての配列を更新対象にする */
    public void markAllDirty() {
        positionsBuffer.markDirty();
        uvsBuffer.markDirty();
        normalsBuffer.markDirty();
        indicesBuffer.markDirty();
    }

    /** Whether [point] lies, in the XY plane, in one of the triangles of the mesh (edges included). */
    public boolean contains(com.telvifen.graphics3d.type.GVector2 point) {
        float[] p = getPositions();
        int[] idx = getIndices();
        // The setters accept null, so a null positions or indices array is answered with false.
        if (p == null || idx == null) return false;
        int d = getDimension();
        // Steps one triangle per three indices; one or two trailing indices are skipped.
        for (int t = 0; t + 2 < idx.length; t += 3) {
            // Only the first two components of each position are read, so Z is ignored for 3D
            // meshes; an index at or past the vertex count throws ArrayIndexOutOfBoundsException.
            float ax = p[idx[t] * d], ay = p[idx[t] * d + 1];
            float bx = p[idx[t + 1] * d], by = p[idx[t + 1] * d + 1];
            float cx = p[idx[t + 2] * d], cy = p[idx[t + 2] * d + 1];
            // Each d is a 2D cross product that tells which side of one edge the point lies on;
            // zero means the point is on that edge's line.
            float d1 = (point.x - bx) * (ay - by) - (ax - bx) * (point.y - by);
            float d2 = (point.x - cx) * (by - cy) - (bx - cx) * (point.y - cy);
            float d3 = (point.x - ax) * (cy - ay) - (cx - ax) * (point.y - ay);
            boolean hasNeg = d1 < 0 || d2 < 0 || d3 < 0;
            boolean hasPos = d1 > 0 || d2 > 0 || d3 > 0;
            // The point is inside or on an edge when the signs never disagree; a point where all
            // three values are zero, as with a collapsed triangle, also counts as a hit.
            if (!(hasNeg && hasPos)) return true;
        }
        return false;
    }
}
