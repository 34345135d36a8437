package com.telvifen.cubism.view.context.action.markerSelection

import com.telvifen.cubism.doc.model.ACParameterControllable

/** Holds the deformer a warp is applied to. */
class DeformerHolderH(private val deformer: ACParameterControllable) {
    /**
     * The deformer is fixed when the holder is made and never changes.
     */
    fun targetDeformer(): ACParameterControllable = deformer
}
