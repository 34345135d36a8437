/*
 * Fixes positions at two floats per vertex and builds such meshes from a flat point list read as a
 * triangle strip, with UVs spanning the points' bounding box.
 */
package com.telvifen.graphics3d.mesh;

/**
 * XY平面上のメッシュ（位置は2要素）
 */
public class GMesh2 extends AGMesh {
    @Override
    public int getDimension() {
        return 2;
    }

    /**
     * 点列 x0, y0, x1, y1, ... を三角形ストリップの順とみなしたメッシュを作る。UVは点列の外接矩形を0..1とする。
     */
    public static GMesh2 fromPoints(float... xys) {
        GMesh2 mesh = new GMesh2();
        // n counts whole (x, y) pairs.
        int n = xys.length / 2;
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            minX = Math.min(minX, xys[i * 2]);
            maxX = Math.max(maxX, xys[i * 2]);
            minY = Math.min(minY, xys[i * 2 + 1]);
            maxY = Math.max(maxY, xys[i * 2 + 1]);
        }
        // A zero-width or zero-height box divides by 1 instead, so U or V is 0 for every point;
        // for the quad from -1 to 1 the UVs come out as (0,0), (1,0), (0,1), (1,1).
        float w = maxX - minX == 0 ? 1 : maxX - minX;
        float h = maxY - minY == 0 ? 1 : maxY - minY;
        float[] uvs = new float[n * 2];
        for (int i = 0; i < n; i++) {
            uvs[i * 2] = (xys[i * 2] - minX) / w;
            uvs[i * 2 + 1] = (xys[i * 2 + 1] - minY) / h;
        }
        // n points give n-2 triangles, and none when n < 3; four points give (0,1,2) and then
        // (2,1,3).
        int[] indices = new int[Math.max(0, n - 2) * 3];
        for (int i = 0; i + 2 < n; i++) {
            // 表向きをそろえるため、奇数番目の三角形は頂点の順を入れ替える
            boolean odd = (i % 2) == 1;
            indices[i * 3] = odd ? i + 1 : i;
            indices[i * 3 + 1] = odd ? i : i + 1;
            indices[i * 3 + 2] = i + 2;
        }
        // Positions are cloned, so later changes to the caller's varargs array do not reach the
        // mesh.
        mesh.setPositions(xys.clone());
        mesh.setUvs(uvs);
        mesh.setIndices(indices);
        return mesh;
    }
}
