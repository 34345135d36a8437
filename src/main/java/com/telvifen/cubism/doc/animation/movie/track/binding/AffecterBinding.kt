package com.telvifen.cubism.doc.animation.movie.track.binding

import com.telvifen.cubism.doc.model.id.CAffecterId
import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.cubism.doc.model.id.CParameterId

/**
 * A binding to an affecter of the model.
 */
class AffecterBinding : ParameterBinding {

    /**
     * Unlike the other bindings this has no parent; its drawables are null until assigned.
     */
    var index: Int = 0

    /**
     * The affecter ID.
     */
    var affecterId: CAffecterId = CAffecterId.notInitialized

    /**
     * The parameter IDs.
     */
    override var parameterIds: List<CParameterId> = emptyList()

    /**
     * The source drawable.
     */
    var sourceDrawable: CDrawableId? = null

    /**
     * The target drawable.
     */
    var targetDrawable: CDrawableId? = null
}
