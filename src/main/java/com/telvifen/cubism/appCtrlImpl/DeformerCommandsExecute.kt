/*
 * Collects every object of the current model whose target deformer is missing, or is a deformer
 * for which createsCycle holds, then retargets them all to the root inside one undoable edit.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.cubism.doc.model.deformer.DeformerCommands
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.type.CDeformerGuid

/**
 * モデルのデフォーマの付け先を調べ直す: 見つからないデフォーマや、自分の子孫を付け先にしている
 * オブジェクトを、ルートへ移す（付け先が見つからないので、形はいまのキーフォームのまま
 * ルートの座標として扱う）。
 */
fun DeformerCommands.execute(mainEditMode: CModelingEditMode_Main) {
    val model = mainEditMode.currentModel ?: return
    val modelSource = model.source
    val broken = modelSource.allObjects.filter { obj ->
        val target = obj.targetDeformerGuid
        // Objects already on the root are never selected; non-deformer objects are checked only
        // for a missing target.
        target != CDeformerGuid.root() &&
            (modelSource.getDeformerSource(target) == null || (obj is ACDeformerSource && createsCycle(model, obj, target)))
    }
    // With nothing broken, no edit or undo step is opened.
    if (broken.isEmpty()) return
    val undo = mainEditMode.beginEdit("Repair Target Deformers")
    for (obj in broken) {
        // The basic settings are recorded before the target changes, so undo restores the old
        // target.
        undo.plusAssign(obj.handler.createUndo_forBasicSetting("Repair Target Deformers"))
        obj.targetDeformerGuid = CDeformerGuid.root()
        obj.onModified()
    }
    // Model instances are rebuilt once, after every object is retargeted.
    mainEditMode.endEditAlways { modelSource.updateModelInstances() }
}
