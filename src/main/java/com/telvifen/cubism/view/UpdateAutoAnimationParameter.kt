/*
 * Runs the update manager's auto-animation parameter update for the context's document and the
 * given model. handler.doc must be a CModelingDocument, because the hard cast fails otherwise.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.view.context.CEViewContext

class UpdateAutoAnimationParameter(private val handler: CEViewContext, private val model: CModel) {
    fun updateAutoAnimationParameter() {
        handler.completePack.updateManager.updateParameter_autoAnimation(handler.doc as CModelingDocument, model)
    }
}
