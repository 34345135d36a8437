package com.telvifen.cubism.doc.animation.movie.track.binding

import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.cubism.doc.model.id.CParameterId

/**
 * A binding to a drawable of the model.
 */
class DrawableBinding : ParentedBinding {

    /**
     * Starts at 0 like the other bindings; drawIndices defaults to empty.
     */
    var index: Int = 0

    /**
     * The drawable ID.
     */
    var drawableId: CDrawableId = CDrawableId.notInitialized

    /**
     * The parameter IDs.
     */
    override var parameterIds: List<CParameterId> = emptyList()

    /**
     * The parent deformer binding.
     */
    override var parent: DeformerBinding? = null

    /**
     * The draw indices.
     */
    var drawIndices: IntArray = intArrayOf()
}
