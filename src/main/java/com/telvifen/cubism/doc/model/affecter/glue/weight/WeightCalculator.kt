/*
 * Computes one weight per clipping-mask entry for each mesh point. The first pass fills a
 * point-by-entry matrix with inverse-distance weights raised to the settings' power. The second
 * pass scales each point's row to sum to 1, keeps only the row's two largest weights and rescales
 * them to sum to 1. The returned array is indexed [point][entry], in the order of the given lists.
 */
package com.telvifen.cubism.doc.model.affecter.glue.weight

import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.cubism.doc.model.drawable.artMesh.MeshPointRefEx
import com.telvifen.graphics3d.type.GVector2
import kotlin.math.abs
import kotlin.math.pow

object WeightCalculator {

    /**
     * 各点について回転デフォーマーごとの重みを計算する
     */
    fun computeWeights(
            mesh: CArtMesh, entries: List<ClippingMaskPool.Entry>,
            points: List<MeshPointRefEx>,
            gs: GlueSettings
    ): Array<FloatArray> {
        val positions = points.map { v -> v.position }
        val initialWeights = Array(points.size) { FloatArray(entries.size) }
        val weights = Array(points.size) { FloatArray(entries.size) }
        for ((i, entry) in entries.withIndex()) {
            val deformer = entry.deformer
            val deform = deformer.calculatedForm
            val height = deformer.source.handleLengthOnCanvas
            // デフォーマーの原点と向きをキャンバス座標で求める
            val from = deformer.transformLocalToCanvas(GVector2(0f, 0f))
            // Mapping the local point (0,-1) gives the deformer's local negative-Y direction on
            // the canvas; together with the origin it forms the axis pair passed to projectToAxes.
            val to = deformer.transformLocalToCanvas(GVector2(0f, -1f))
            val linedir = GVector2(from, to).normalize_new()
            val normalDir = linedir.norm_new().normalize_new()

            val tmpArr = FloatArray(2)
            for ((j, v) in positions.withIndex()) {
                // Only the second coordinate of the projection onto the (linedir, normalDir) axes
                // is used; tmpArr is reused for every point of this entry.
                val dis = GVector2.projectToAxes(v, from, linedir, normalDir, tmpArr)!![1]
                val half = 0.5f
                // The 0.0001 offset keeps a point with zero distance finite; e.g. power 2 gives
                // about 1.0 at distance 1 and 0.25 at distance 2, while power 0 makes every weight
                // 1.
                weights[j][i] = (1f / (0.0001f + abs(dis))).pow(gs.power)
            }
        }
        for ((idx, _) in initialWeights.withIndex()) {
            val aw = weights[idx]
            val length = aw.sum()
            for (i in aw.indices) {
                aw[i] /= length
            }
            // Reading the two largest values needs at least two entries; with fewer,
            // sortedArray[1] throws.
            val sortedArray = aw.sortedDescending()
            val n0 = sortedArray[0]
            val n1 = sortedArray[1]
            // Using indexOfFirst for the top value and indexOfLast for the runner-up picks two
            // different indices even when the values tie.
            val n0Idx = aw.indexOfFirst { n -> n == n0 }
            val n1Idx = aw.indexOfLast { n -> n == n1 }
            // n0とn1の値以外を全て集約する
            var others = 0f
            // E.g. normalized weights 0.5, 0.3, 0.2: the 0.2 goes into others and is zeroed,
            // leaving 0.5, 0.3, 0.
            for (i in aw.indices) {
                if (i != n0Idx && i != n1Idx) {
                    others += aw[i]
                    aw[i] = 0f
                }
            }
            for (i in aw.indices) {
                if (i == n0Idx && i == n1Idx) {
                    aw[i] -= others
                }
            }
            // Rescaling the survivors turns 0.5 and 0.3 into 0.625 and 0.375, so the row again
            // sums to 1.
            val secondLength = aw.sum()
            for (i in aw.indices) {
                aw[i] /= secondLength
            }
        }
        return weights
    }
}
