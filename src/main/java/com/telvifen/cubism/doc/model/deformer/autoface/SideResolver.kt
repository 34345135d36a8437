/*
 * Classifies face parts by side of the face and refreshes the model instances and view after face
 * deformers change.
 */
package com.telvifen.cubism.doc.model.deformer.autoface

import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack

/**
 * 顔の部位が顔のどちら側にあるか。
 */
object SideResolver {

    /** 左の部位は LEFT、右の部位は RIGHT、中央の部位（顔・口・鼻）は CENTER */
    fun getSide(part: FacePart): Side = when (part) {
        FacePart.LEFT_EYE, FacePart.LEFT_BROW, FacePart.LEFT_EAR -> Side.LEFT
        FacePart.RIGHT_EYE, FacePart.RIGHT_BROW, FacePart.RIGHT_EAR -> Side.RIGHT
        FacePart.FACE, FacePart.MOUTH, FacePart.NOSE -> Side.CENTER
    }

    /** 顔のデフォーマを変えた後に、モデルのインスタンスと表示を更新する */
    fun updateView(pack: CECompletePack, main: CModelingEditMode_Main) {
        // Without a current model, only the inspector and canvas are refreshed.
        main.currentModel?.source?.updateModelInstances()
        pack.updateInspector()
        pack.repaintCanvas()
    }
}
