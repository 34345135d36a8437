/*
 * Transfers the deformation of an art mesh onto an art path that shares its target deformer. Each
 * point of the path's default keyform is anchored by barycentric coordinates in a triangle of the
 * mesh's default keyform. For each path keyform at selected keys, the mesh keyform at the same key
 * combination is found. Each path point then moves to the same coordinates in the moved triangle.
 * Parameter values stay unchanged.
 */
package com.telvifen.cubism.appCtrlImpl.ui.multiKeyEditor

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshForm
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathForm
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathSource
import com.telvifen.cubism.doc.model.interpolator.KeyformOnGrid
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.type.CParameterGuid
import com.telvifen.undo.GroupUndo

/**
 * アートメッシュの変形をアートパスに写す。
 * アートパスの既定のキーフォームの各点を、同じデフォーマの下のアートメッシュの既定のキーフォームの三角形の中の位置
 * (重心座標) で表し、選ばれたキーごとに、同じキーのアートメッシュの三角形の同じ位置へ動かしてアートパスのキーフォームにする。
 * 既定のキーフォームは、各パラメータの既定値のキーにあるもの (なければ格子の最初のもの)。
 */
class ParamController(
    private val panel: KeyParameterPanel,
    private val model: CModel,
    private val completePack: CECompletePack
) {
    private var onChange: (() -> Unit)? = null

    /** 書き込んだあとに呼ばれる */
    fun setOnChange(f: (() -> Unit)?) {
        onChange = f
    }

    /** キーがひとつでも選ばれているとき true */
    val canApply: Boolean
        get() = panel.controller.getRows().any { it.keySelector.selectedKeys.isNotEmpty() }

    /**
     * [targets] のアートパスの選ばれたキーのキーフォームに、アートメッシュの変形を写す。
     * 書き換えるアートパスのキーフォームのアンドゥは [edit] に加える。パラメータの値は変えないので [paramResult] はそのまま。
     */
    fun apply(targets: List<ACParameterControllableSource>, paramResult: CParameterSet, edit: GroupUndo) {
        val selectedKeys: Map<CParameterGuid, List<Float>> =
            panel.controller.getRows().associate { it.parameter.guid to it.keySelector.selectedKeys }
        val meshes = targets.filterIsInstance<CArtMeshSource>()
        for (path in targets.filterIsInstance<CArtPathSource>()) {
            // Each path pairs with the first mesh in targets that has the same target deformer. A
            // path with no such mesh, or whose default forms are not of the expected types, is
            // skipped.
            val mesh = meshes.firstOrNull { it.targetDeformerGuid == path.targetDeformerGuid } ?: continue
            val basePath = defaultForm(path) as? CArtPathForm ?: continue
            val baseMesh = defaultForm(mesh) as? CArtMeshForm ?: continue
            // 既定の形での各点の、アートメッシュの三角形と重心座標
            val anchors = basePath.positions.map { locate(mesh.indices, baseMesh.positions, it.curvePointPosition.point.x, it.curvePointPosition.point.y) }
            // The keyform undo goes into the caller's GroupUndo before any point changes.
            edit += path.handler.createUndo_forKeyformEdit()
            for (onGrid in path.keyformGridSource.keyformsOnGrid) {
                // A path keyform is edited only when every key of its grid position is selected in
                // its row. Keys of parameters with no row count as selected.
                if (!onGrid.accessKey.keys.all { key -> selectedKeys[key.parameterGuid]?.contains(key.value) ?: true }) continue
                val pathForm = path.findKeyForm(onGrid.keyformKey) as? CArtPathForm ?: continue
                // When the mesh has no keyform at exactly this key combination, the path keyform
                // is left as it is.
                val meshForm = sameKeyForm(onGrid, mesh) as? CArtMeshForm ?: continue
                // Point i uses anchor i. A point past the end of the anchors, or one that found no
                // usable triangle, stays where it is.
                pathForm.positions.forEachIndexed { i, point ->
                    val anchor = anchors.getOrNull(i) ?: return@forEachIndexed
                    val p = anchor.pointOn(mesh.indices, meshForm.positions)
                    point.curvePointPosition.point.x = p.first
                    point.curvePointPosition.point.y = p.second
                }
            }
        }
        // The repaint and onChange run once per apply, even when no point moved.
        completePack.updateManager.repaintCanvas()
        onChange?.invoke()
    }

    /** 各パラメータの既定値のキーにあるキーフォーム (なければ格子の最初のもの) */
    private fun defaultForm(source: ACParameterControllableSource) =
        source.keyformGridSource.keyformsOnGrid.firstOrNull { onGrid ->
            onGrid.accessKey.keys.all { key -> model.source.parameterSourceSet[key.parameterGuid]?.defaultValue == key.value }
        }?.let { source.findKeyForm(it.keyformKey) }
            ?: source.keyformGridSource.keyformsOnGrid.firstOrNull()?.let { source.findKeyForm(it.keyformKey) }

    /** [onGrid] と同じパラメータの値のキーにある [source] のキーフォーム */
    private fun sameKeyForm(onGrid: KeyformOnGrid, source: ACParameterControllableSource) =
        source.keyformGridSource.keyformsOnGrid.firstOrNull { other ->
            other.accessKey.keys.size == onGrid.accessKey.keys.size &&
                    other.accessKey.keys.all { key -> onGrid.accessKey.keys.any { it.parameterGuid == key.parameterGuid && it.value == key.value } }
        }?.let { source.findKeyForm(it.keyformKey) }

    /** 三角形 [triangle] の重心座標 ([u], [v], [w]) */
    private class Anchor(val triangle: Int, val u: Float, val v: Float, val w: Float) {
        /**
         * indices holds three vertex numbers per triangle, and positions holds two floats (x, y)
         * per vertex, so vertex a sits at positions[a*2] and positions[a*2+1]. The result is the
         * u, v, w weighted sum of the three corners.
         */
        fun pointOn(indices: IntArray, positions: FloatArray): Pair<Float, Float> {
            val a = indices[triangle * 3]
            val b = indices[triangle * 3 + 1]
            val c = indices[triangle * 3 + 2]
            return Pair(
                u * positions[a * 2] + v * positions[b * 2] + w * positions[c * 2],
                u * positions[a * 2 + 1] + v * positions[b * 2 + 1] + w * positions[c * 2 + 1]
            )
        }
    }

    /** 点 ([x], [y]) を含む三角形 (含むものが無ければ重心のいちばん近い三角形) での重心座標 */
    private fun locate(indices: IntArray, positions: FloatArray, x: Float, y: Float): Anchor? {
        // Tracks the triangle with the nearest centroid for points inside no triangle. The result
        // is null only when there are no triangles or all are degenerate.
        var best: Anchor? = null
        var bestDistance = Float.MAX_VALUE
        for (t in 0 until indices.size / 3) {
            val a = indices[t * 3]
            val b = indices[t * 3 + 1]
            val c = indices[t * 3 + 2]
            val ax = positions[a * 2]; val ay = positions[a * 2 + 1]
            val bx = positions[b * 2]; val by = positions[b * 2 + 1]
            val cx = positions[c * 2]; val cy = positions[c * 2 + 1]
            val det = (by - cy) * (ax - cx) + (cx - bx) * (ay - cy)
            // A zero determinant marks a zero-area triangle, which has no barycentric coordinates.
            if (det == 0f) continue
            // For example, corners a=(0,0), b=(1,0), c=(0,1) and point (0.25,0.25) give det=1,
            // u=0.5, v=0.25, w=0.25. Then 0.5a+0.25b+0.25c is (0.25,0.25) again, so u weights a, v
            // weights b and w weights c.
            val u = ((by - cy) * (x - cx) + (cx - bx) * (y - cy)) / det
            val v = ((cy - ay) * (x - cx) + (ax - cx) * (y - cy)) / det
            val w = 1f - u - v
            // The first containing triangle wins, so a point on a shared edge goes to the lower
            // triangle index.
            if (u >= 0f && v >= 0f && w >= 0f) return Anchor(t, u, v, w)
            val dx = x - (ax + bx + cx) / 3f
            val dy = y - (ay + by + cy) / 3f
            val distance = dx * dx + dy * dy
            if (distance < bestDistance) {
                bestDistance = distance
                // Outside every triangle, coordinates (some negative) are kept for the
                // nearest-centroid triangle, so pointOn extrapolates beyond that triangle.
                best = Anchor(t, u, v, w)
            }
        }
        return best
    }
}
