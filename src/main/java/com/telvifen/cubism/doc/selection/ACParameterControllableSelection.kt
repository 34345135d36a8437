package com.telvifen.cubism.doc.selection

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.ACParameterControllableHandler
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.doc.selection.PointSelector
import com.telvifen.serialize.Serialize

/**
 * Selection of a parameter-controllable object (part, art mesh, deformer ...) of a model, reached
 * through the object's handler, with the points selected on it.
 */
abstract class ACParameterControllableSelection : ACGuidSelection() {

    /**
     * Handler of the selected object.
     */
    abstract val handler: ACParameterControllableHandler

    /**
     * The selected object.
     */
    val source: ACParameterControllableSource
        get() = handler.source

    /**
     * Read through the handler on each call, so it follows the handler's current source.
     */
    override val guid
        get() = source.guid

    @Serialize
    override val pointSelector: PointSelector = PointSelector()

    override fun clearSubSelection() {
        pointSelector.clear()
    }

    /**
     * Copies the selected points of [from]; the handler stays as it is.
     */
    override fun reinit(from: ICopyable, param: CopyParam) {
        // Only another parameter-controllable selection can be copied from; anything else throws.
        if (from !is ACParameterControllableSelection) throw IllegalStateException("type mismatch : $from")
        pointSelector.reinit(from.pointSelector, param)
    }
}
