/*
 * Splits every triangle of an art mesh into a triangular grid and writes the result into a render
 * mesh. pointIndex numbers the grid points of one triangle. subdivide fills positions and UVs for
 * those points from a keyform and the source UVs, then emits upward and downward triangles in two
 * passes. Each source triangle gets its own points, so points on shared edges are duplicated. A
 * weakly keyed set records which meshes show a subdivision preview.
 */
package com.telvifen.cubism.doc.model.drawable.artMesh.subdivision

import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshForm
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.graphics3d.mesh.AGMesh
import java.util.Collections
import java.util.WeakHashMap

/**
 * アートメッシュの細分化: 三角形それぞれを、辺を [division] 等分した格子で division² 個の
 * 三角形に分ける（位置とテクスチャ座標は重心座標で線形に補間する）。
 */
object SubdivisionUtils {

    /** 細分化の様子を見せているアートメッシュ */
    private val previewTargets: MutableSet<CArtMesh> = Collections.newSetFromMap(WeakHashMap())

    /**
     * 三角形の中の格子点 (u, v)（u+v ≤ division）の、三角形ごとの点の並びでの番号。点は u ごとに
     * v = 0..division-u の順に並ぶ。
     */
    fun pointIndex(division: Int, u: Int, v: Int): Int = u * (division + 1) - u * (u - 1) / 2 + v

    /**
     * [form] の頂点で [source] の三角形を細分化し、描くメッシュ [mesh] の位置・テクスチャ座標・
     * 三角形を置き換える。
     */
    fun subdivide(source: CArtMeshSource, artMesh: CArtMesh, form: CArtMeshForm, mesh: AGMesh, division: Int) {
        // A division of 0 or less is treated as 1, which copies each triangle unchanged.
        val d = maxOf(1, division)
        val p = form.positions
        val uv = source.uvs
        val idx = source.indices
        val triCount = idx.size / 3
        // perTri is the number of points per triangle, (d+1)(d+2)/2. Example: d = 2 numbers (u,v)
        // as (0,0)=0, (0,1)=1, (0,2)=2, (1,0)=3, (1,1)=4, (2,0)=5, so perTri is 6.
        val perTri = pointIndex(d, d, 0) + 1
        val positions = FloatArray(triCount * perTri * 2)
        val uvs = FloatArray(triCount * perTri * 2)
        val indices = IntArray(triCount * d * d * 3)
        var pi = 0
        var ii = 0
        for (t in 0 until triCount) {
            val a = idx[t * 3]; val b = idx[t * 3 + 1]; val c = idx[t * 3 + 2]
            val offset = pi
            for (u in 0..d) {
                for (v in 0..d - u) {
                    // u weights toward vertex a and v toward b: u = d gives a, v = d gives b, and
                    // both 0 gives c.
                    val wa = u.toFloat() / d
                    val wb = v.toFloat() / d
                    val wc = 1f - wa - wb
                    positions[pi * 2] = p[a * 2] * wa + p[b * 2] * wb + p[c * 2] * wc
                    positions[pi * 2 + 1] = p[a * 2 + 1] * wa + p[b * 2 + 1] * wb + p[c * 2 + 1] * wc
                    // UVs are interpolated only when the source uvs and the form positions have
                    // the same length; otherwise those UV entries stay 0.
                    if (uv.size == p.size) {
                        uvs[pi * 2] = uv[a * 2] * wa + uv[b * 2] * wb + uv[c * 2] * wc
                        uvs[pi * 2 + 1] = uv[a * 2 + 1] * wa + uv[b * 2 + 1] * wb + uv[c * 2 + 1] * wc
                    }
                    pi++
                }
            }
            // Upward triangles are (u,v), (u,v+1), (u+1,v), and there are d(d+1)/2 of them.
            for (u in 0 until d) {
                for (v in 0 until d - u) {
                    val p00 = pointIndex(d, u, v)
                    indices[ii++] = offset + p00
                    indices[ii++] = offset + p00 + 1
                    indices[ii++] = offset + pointIndex(d, u + 1, v)
                }
            }
            // Downward triangles fill the gaps, d(d-1)/2 of them, for d² in all. With d = 2 the
            // two passes give (0,1,3), (1,2,4), (3,4,5) and then (1,4,3).
            for (u in 0..d - 2) {
                for (v in 0..d - u - 2) {
                    val left = pointIndex(d, u, v + 1)
                    val right = pointIndex(d, u + 1, v + 1)
                    indices[ii++] = offset + left
                    indices[ii++] = offset + right
                    indices[ii++] = offset + right - 1
                }
            }
        }
        mesh.positions = positions
        mesh.uvs = uvs
        mesh.indices = indices
        // ii ends at triCount * d² * 3, the full length of the index array.
        mesh.indexCount = ii
        mesh.markAllDirty()
    }

    /** [artMesh] の細分化の様子を見せる */
    fun enableSubdivisionPreview(artMesh: CArtMesh) {
        synchronized(previewTargets) { previewTargets.add(artMesh) }
    }

    /** [artMesh] の細分化の様子を見せるのをやめる */
    fun disableSubdivisionPreview(artMesh: CArtMesh) {
        synchronized(previewTargets) { previewTargets.remove(artMesh) }
    }
}
