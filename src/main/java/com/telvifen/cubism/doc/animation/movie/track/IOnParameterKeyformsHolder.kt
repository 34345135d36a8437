package com.telvifen.cubism.doc.animation.movie.track

import com.telvifen.cubism.doc.model.id.CParameterId

/**
 * A track that knows the keyform values of its model's parameters; the timeline snaps values to
 * them.
 */
interface IOnParameterKeyformsHolder {
    /** The values of [paramId] that have keyforms, each once; empty for an unknown parameter. */
    fun getKeyforms(paramId: CParameterId?): List<Float>
}
