package com.telvifen.cubism.view.palette.inspector.editPalette

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.InspectableClass
import unnamed.Drawable_wrapperForInspector

/**
 * アートメッシュのインスペクタ用ラッパー (the settings of a drawable).
 */
@InspectableClass
open class ArtMesh_wrapperForInspector(
    pack: CECompletePack,
    doc: CModelingDocument,
    model: CModel,
    mesh: CArtMesh,
    rawData: Any,
) : Drawable_wrapperForInspector(pack, doc, model, mesh, rawData)
