package com.telvifen.cubism.doc.animation.movie.track.binding

/**
 * A binding that has a parent deformer binding.
 */
interface ParentedBinding : ParameterBinding {

    /**
     * The parent deformer binding.
     */
    val parent: DeformerBinding?
}
