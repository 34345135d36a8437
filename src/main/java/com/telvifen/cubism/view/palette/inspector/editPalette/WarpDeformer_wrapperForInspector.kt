package com.telvifen.cubism.view.palette.inspector.editPalette

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformer
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.debug.WarpDeformerMorphTargetInspector
import com.telvifen.inspector.CInspectableObjectDef
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.InspectableClass

/**
 * ワープデフォーマのインスペクタ用ラッパー.
 */
@InspectableClass
open class WarpDeformer_wrapperForInspector(
    pack: CECompletePack,
    doc: CModelingDocument,
    model: CModel,
    @HideInInspector override val obj: CWarpDeformer,
    rawData: Any,
) : Deformer_wrapperForInspector(pack, doc, model, obj, rawData) {

    /** The morph target forms of the deformer (a developer's view). */
    @CInspectableObjectDef(order = 9000, hideLabel = true, debugOnly = true)
    val morphTargetInspector = WarpDeformerMorphTargetInspector(this)
}
