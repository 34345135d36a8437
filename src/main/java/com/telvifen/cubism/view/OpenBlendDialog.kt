/*
 * Forwards the held model and selection state to ModelUpdater.reselectMaskSources when it is
 * invoked with a button entity.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.ModelingSelectionState
import com.telvifen.cubism.view.context.guiEntity.GButtonEntity

class OpenBlendDialog(private val model: CModel, private val doc: ModelingSelectionState) {
    fun openBlendDialog(panel: GButtonEntity){
        ModelUpdater.reselectMaskSources(model, doc)
    }
}
