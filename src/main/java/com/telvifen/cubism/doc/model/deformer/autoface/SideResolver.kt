package com.telvifen.cubism.doc.model.deformer.autoface

import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack

/**
 * 顔の部位が顔のどちら側にあるか。
 */
object SideResolver {

    val instance get() = this

    /** 左の部位は LEFT、右の部位は RIGHT、中央の部位（顔・口・鼻）は CENTER */
    fun getSide(part: FacePart): Side = when (part) {
        FacePart.LEFT_EYE, FacePart.LEFT_BROW, FacePart.LEFT_EAR -> Side.LEFT
        FacePart.RIGHT_EYE, FacePart.RIGHT_BROW, FacePart.RIGHT_EAR -> Side.RIGHT
        FacePart.FACE, FacePart.MOUTH, FacePart.NOSE -> Side.CENTER
    }

    fun getSide(part: ExtendedFacePart): Side = when (part) {
        ExtendedFacePart.LEFT_EYE, ExtendedFacePart.LEFT_EYE_BALL, ExtendedFacePart.LEFT_BROW, ExtendedFacePart.LEFT_EAR -> Side.LEFT
        ExtendedFacePart.RIGHT_EYE, ExtendedFacePart.RIGHT_EYE_BALL, ExtendedFacePart.RIGHT_BROW, ExtendedFacePart.RIGHT_EAR -> Side.RIGHT
        ExtendedFacePart.FACE, ExtendedFacePart.MOUTH, ExtendedFacePart.NOSE -> Side.CENTER
    }

    /** 顔のデフォーマを変えた後に、モデルのインスタンスと表示を更新する */
    fun updateView(pack: CECompletePack, main: CModelingEditMode_Main) {
        main.currentModel?.source?.updateModelInstances()
        pack.updateInspector()
        pack.repaintCanvas()
    }
}
