/*
 * Records the source's target deformer when the object is built. Callers can then switch the
 * target to the default deformer and later restore the recorded one, adding each change to the
 * undo group they pass in.
 */
package com.telvifen.cubism.doc.modeling.util

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.type.CDeformerGuid
import com.telvifen.undo.GroupUndo

//-----------------------------------------------------------------------------------------------
// ターゲットデフォーマの切替と復元を行う
//-----------------------------------------------------------------------------------------------
class DeformerTargetSwitch(private val source: ACParameterControllableSource,
                           private val model: CModel) {
    /**
     * This is read once at construction, so a restore returns to this deformer even if the target
     * changed in between.
     */
    private val originalDeformer: CDeformerGuid = source.targetDeformerGuid

    fun clearTargetDeformer(undo: GroupUndo) {
        undo += source.handler.changeTargetDeformer(model, CDeformerGuid.defaultGuid())
    }

    fun restoreTargetDeformer(undo: GroupUndo) {
        undo += source.handler.changeTargetDeformer(model, originalDeformer)
    }
}
