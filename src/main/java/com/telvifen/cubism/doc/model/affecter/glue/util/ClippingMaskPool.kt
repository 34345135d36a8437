/*
 * Creates a glue between the first two selected art meshes by pairing vertices that lie close
 * together in their current computed shapes, falling back to mesh.positions. Each A vertex is
 * bound to the nearest B vertex within BIND_DISTANCE. If no pair results, nothing changes.
 * Otherwise, inside one undoable edit, the glue gets a name, a fresh id and one keyform set as its
 * initial keyform, is added to a part and to the affecter list, and model instances are updated.
 */
package com.telvifen.cubism.doc.model.affecter.glue.util

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.model.affecter.glue.CGlueForm
import com.telvifen.cubism.doc.model.affecter.glue.CGlueSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.id.CAffecterId
import com.telvifen.cubism.doc.model.interpolator.KeyformGridSource
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.type.CFormGuid

/**
 * 接着を作る: 選んだ二つのアートメッシュの、同じ位置（キャンバス上）にある頂点どうしを結ぶ。
 */
object ClippingMaskPool {

    /** 同じ位置とみなす距離（キャンバス上） */
    private const val BIND_DISTANCE = 2.0f

    /**
     * いまの編集で選んでいるアートメッシュから二つをとり、重なる頂点を結ぶ接着を作ってモデルに加える。
     * 二つ選んでいないか、重なる頂点が無ければ何もしない。
     */
    fun applyGlue(appCtrl: CEAppCtrl) {
        val main = appCtrl.currentEditMode as? CModelingEditMode_Main ?: return
        val model = main.currentModel ?: return
        val meshes = main.selector.getSelectedArtMeshes()
        // Only the first two selected meshes are used; any further ones are ignored.
        if (meshes.size < 2) return
        val a = meshes[0]
        val b = meshes[1]
        val posA = canvasPositions(model, a)
        val posB = canvasPositions(model, b)

        val modelSource = model.source
        val glue = CGlueSource()
        glue.targetArtMeshA_guid = a.guid
        glue.targetArtMeshB_guid = b.guid
        for (i in 0 until posA.size / 2) {
            var best = -1
            // The squared threshold is 4, and with <= the later of equally near B vertices wins.
            // Example: for an A vertex at (10, 10), B vertices at (11, 10) with d = 1 and (10,
            // 11.5) with d = 2.25 give the first. Several A vertices may bind to the same B
            // vertex.
            var bestD = BIND_DISTANCE * BIND_DISTANCE
            for (j in 0 until posB.size / 2) {
                val dx = posA[i * 2] - posB[j * 2]
                val dy = posA[i * 2 + 1] - posB[j * 2 + 1]
                val d = dx * dx + dy * dy
                if (d <= bestD) {
                    bestD = d
                    best = j
                }
            }
            if (best >= 0) glue.addBindPair(i, best)
        }
        // Checked before beginEdit, so an empty result leaves no undo step.
        if (glue.isEmpty()) return

        val undo = main.beginEdit("Create Glue")
        glue.localName = a.nameOrIdString + " - " + b.nameOrIdString
        glue.assignId(modelSource.handler.createId(CAffecterId("Glue")))
        // The keyform's intensity starts at CGlueForm's default of 1.
        val form = CGlueForm(glue)
        form.guid = CFormGuid()
        glue.keyforms.add(form)
        // The new keyform's guid is set as the grid's initial keyform, so the grid refers to the
        // form just added.
        glue.keyformGridSource = KeyformGridSource().also { it.setInitialKeyform(form.guid) }
        glue.setup(modelSource)
        // パーツの子に入れるのが先（Undo は逆順で、子から外すと一覧からも外れる）
        undo += (a.parent ?: modelSource.rootPart).handler.addPartChild(glue)
        undo += modelSource.handler.addAffecterUndo(glue, -1)
        main.endEditAlways { modelSource.updateModelInstances() }
    }

    /** [mesh] のいまの形の頂点（キャンバス座標） */
    private fun canvasPositions(model: com.telvifen.cubism.doc.model.CModel, mesh: CArtMeshSource): FloatArray =
        model.getArtMesh(mesh.guid)?.calculatedForm?.positions ?: mesh.positions
}
