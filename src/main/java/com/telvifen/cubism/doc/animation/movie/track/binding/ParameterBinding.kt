/*
 * Common contract for bindings that expose a list of model parameter IDs.
 */
package com.telvifen.cubism.doc.animation.movie.track.binding

import com.telvifen.cubism.doc.model.id.CParameterId

interface ParameterBinding {

    /**
     * The parameter IDs.
     */
    val parameterIds: List<CParameterId>
}
