/*
 * Walks every part of a model and turns off each CPart whose source is a sketch.
 */
package com.telvifen.cubism.view.context

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.parts.CPart

/**
 * [CModel]の下絵パーツを無効にする
 */
internal object SketchPartsDisabler {

    /**
     * Entries that are not CPart are skipped, other parts keep their state, and an empty model
     * changes nothing.
     */
    fun disableSketchParts(model: CModel) {
        val parts = model.allParts

        for (part in parts) {
            if (part !is CPart) {
                continue
            }

            // 下絵パーツを無効にする
            if (part.source.isSketch) {
                part.isEnabled = false
            }
        }
    }
}
