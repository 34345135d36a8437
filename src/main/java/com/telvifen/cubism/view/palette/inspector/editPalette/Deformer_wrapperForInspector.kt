/*
 * Wraps a deformer for the inspector, showing its ID and its target deformer. Reading the ID asks
 * the deformer. Setting it gives the deformer's source a new CDeformerId, then updates and
 * verifies the model's instances, and then tells the update manager that parts and deformers
 * changed.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.deformer.ACDeformer
import com.telvifen.cubism.doc.model.id.CDeformerId
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.CInspectableObjectDef
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.InspectableClass
import com.telvifen.inspector.StringDef
import unnamed.DeformerSelectable

/**
 * デフォーマのインスペクタ用ラッパー: the ID and the target deformer of a deformer.
 */
@InspectableClass
abstract class Deformer_wrapperForInspector(
    pack: CECompletePack,
    doc: CModelingDocument,
    model: CModel,
    @HideInInspector override val obj: ACDeformer,
    rawData: Any,
) : ParameterControllable_wrapperForInspector(pack, doc, model, obj, rawData) {

    @StringDef(name = "ID", order = 200, unique = true, isId = true, formAnimationLock = true)
    override var id: String
        get() = obj.id.idString
        set(v) {
            // The same ID, or one that checkIdStringAndAlert rejects, returns at once, so nothing
            // is renamed or updated.
            if (v == obj.source.id.idString || !checkIdStringAndAlert(v)) return
            obj.source.assignId(CDeformerId(v))
            // Once the source has the new ID, the model's instances are updated and then verified
            // before the part and deformer updates.
            model.source.updateModelInstances()
            model.source.verify(true)
            pack.updateManager.updatePart(true)
            pack.updateManager.updateDeformer(true)
        }

    /** ターゲット (the deformer this one is on). */
    @CInspectableObjectDef(name = "##CUB3-0300", order = 400, formAnimationLock = true)
    val targetDeformer = DeformerSelectable(this)
}
