package com.telvifen.cubism.view.palette.inspector.editPalette

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathPointRef
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPath
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.InspectableClass

/**
 * アートパスの点のインスペクタ用ラッパー: a selected point shows the settings of its art path
 * ([owner]).
 */
@InspectableClass
open class ArtPathPoint_wrapperForInspector(
    pack: CECompletePack,
    doc: CModelingDocument,
    model: CModel,
    owner: CArtPath,
    @HideInInspector val point: ArtPathPointRef,
) : ArtPath_wrapperForInspector(pack, doc, model, owner, point)
