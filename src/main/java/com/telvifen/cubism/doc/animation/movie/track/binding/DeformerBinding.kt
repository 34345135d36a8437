package com.telvifen.cubism.doc.animation.movie.track.binding

import com.telvifen.cubism.doc.model.id.CDeformerId
import com.telvifen.cubism.doc.model.id.CParameterId

/**
 * A binding to a deformer of the model.
 */
class DeformerBinding : ParentedBinding {

    /**
     * Defaults to 0, which is also a valid first index, so an unset binding cannot be told apart
     * by index.
     */
    var index: Int = 0

    /**
     * The deformer ID.
     */
    var deformerId: CDeformerId = CDeformerId.notInitialized

    /**
     * The parameter IDs.
     */
    override var parameterIds: List<CParameterId> = emptyList()

    /**
     * The parent deformer binding.
     */
    override var parent: DeformerBinding? = null
}
