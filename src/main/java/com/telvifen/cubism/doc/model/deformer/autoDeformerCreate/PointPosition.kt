package com.telvifen.cubism.doc.model.deformer.autoDeformerCreate

import com.telvifen.doc.selection.IPointRefEx
import com.telvifen.graphics3d.type.GVector2

/** 点のキャンバス上の位置（[IPointRefEx.getPosOnCanvas]） */
val IPointRefEx.position: GVector2
    get() = getPosOnCanvas()

/** 点のキャンバス上の位置（[IPointRefEx.getPosOnCanvas]） */
fun IPointRefEx.position(): GVector2 = getPosOnCanvas()
