package com.telvifen.cubism.view.palette.inspector.editPalette

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPath
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.InspectableClass
import unnamed.Drawable_wrapperForInspector

/**
 * アートパスのインスペクタ用ラッパー (the settings of a drawable).
 */
@InspectableClass
open class ArtPath_wrapperForInspector(
    pack: CECompletePack,
    doc: CModelingDocument,
    model: CModel,
    artPath: CArtPath,
    rawData: Any,
) : Drawable_wrapperForInspector(pack, doc, model, artPath, rawData)
