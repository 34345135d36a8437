/*
 * Skinning action: for each selected art path, binds the control points of its first keyform to
 * triangles of the selected art meshes, all inside one undoable edit. Each binding stores the mesh
 * guid, three vertex indices and weights w0–w2 from findTriangle, keyed by control point id in the
 * path's CArtPathPointToArtMeshExtension. A path without that extension gets a new one through an
 * undoable add; otherwise the existing one is reused. Model instances are updated when the edit
 * ends.
 */
package com.telvifen.cubism.doc.model.affecter.glue.deformPathSkinning

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.drawable.artMesh.PointInTriangleD
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathPointToArtMeshExtension
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathPointToArtMeshExtension_BindingData
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.modeling.editor.Editor_Extension
import com.telvifen.undo.SimpleUndo

/**
 * スキニング: 選んだアートパスの制御点を、選んだアートメッシュの三角形に結び付ける。
 * 結び付けた制御点は、モデルの更新でアートメッシュの変形に付いて動く。
 */
object ArtMeshItem {

    /**
     * いまの編集で選んでいるアートパスの、既定のキーフォームの制御点ごとに、それを含む
     * （無ければもっとも近い）選んだアートメッシュの三角形を探して結び付ける。
     * アートパスかアートメッシュを選んでいなければ何もしない。
     */
    fun applySkinning(appCtrl: CEAppCtrl) {
        val main = appCtrl.currentEditMode as? CModelingEditMode_Main ?: return
        val model = main.currentModel ?: return
        val paths = main.selector.getSelectedArtPathes()
        val meshes = main.selector.getSelectedArtMeshes()
        if (paths.isEmpty() || meshes.isEmpty()) return

        // The edit is opened before any change, so every undo entry added below joins it;
        // endEditAlways closes it.
        val undo = main.beginEdit("Skinning")
        for (path in paths) {
            // Only the first keyform's points are bound; a path with no keyforms is skipped.
            val form = path.keyforms.firstOrNull() ?: continue
            val existing = path.findExtension<CArtPathPointToArtMeshExtension>()
            val extension = existing ?: CArtPathPointToArtMeshExtension(path)
            // A new extension is added through an undoable call, while an existing one is covered
            // by a SimpleUndo registered on it.
            if (existing == null) {
                undo += Editor_Extension(main).addExtensionUndoable(path, extension)
            } else {
                undo += SimpleUndo("Skinning", extension)
            }
            for (point in form.positions) {
                // A point with no triangle in any mesh stays unbound, and any earlier binding for
                // its id is kept.
                val (mesh, pit) = findTriangle(point.curvePointPosition.point, meshes) ?: continue
                // This overwrites any previous binding for the same control point id; the weights
                // are narrowed to float.
                extension.artPathPointToPointInTriangle[point.ctrlPtId] = CArtPathPointToArtMeshExtension_BindingData(
                    mesh.guid,
                    CArtPathPointToArtMeshExtension_BindingData.TrianglePosition(
                        pit.i0, pit.i1, pit.i2, pit.w0.toFloat(), pit.w1.toFloat(), pit.w2.toFloat()))
            }
        }
        main.endEditAlways { model.source.updateModelInstances() }
    }

    /** [p] を含む三角形（どれにも含まれなければもっとも近い三角形）とそのアートメッシュ */
    private fun findTriangle(
        p: com.telvifen.graphics3d.type.GVector2,
        meshes: List<CArtMeshSource>
    ): Pair<CArtMeshSource, PointInTriangleD>? {
        // Meshes are tried in the given order and the first one with a containing triangle wins at
        // once. Failing that, the triangle whose closest point is nearest wins. The result is null
        // only if find returns nothing for every mesh.
        var nearest: Pair<CArtMeshSource, PointInTriangleD>? = null
        var nearestDistance = Float.MAX_VALUE
        for (mesh in meshes) {
            // Uses the first keyform's positions, or mesh.positions when the mesh has no keyforms.
            val positions = mesh.keyforms.firstOrNull()?.positions ?: mesh.positions
            val pit = PointInTriangleD.find(p, positions, mesh.indices, 2, false) ?: continue
            if (pit.isInside) return mesh to pit
            val d = pit.closestPoint(positions, 2).distance(p)
            // Strict <, so on a tie the earlier mesh is kept.
            if (d < nearestDistance) {
                nearestDistance = d
                nearest = mesh to pit
            }
        }
        return nearest
    }
}
