/*
 * Selection state for a rotation deformer that keeps the handler it was made for. The superclass
 * reinit copies the base selection data, and the handler reference is shared, not copied, across
 * deep copies.
 */
package com.telvifen.cubism.doc.model.deformer.rotation

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.ACParameterControllableHandler
import com.telvifen.cubism.doc.model.deformer.ACDeformerSelection
import com.telvifen.cubism.doc.model.deformer.DeformerHandler

/**
 * 回転デフォーマの選択状態（選んだデフォーマと、その原点）。
 */
class RotationDeformerSelection() : ACDeformerSelection() {

    private var _handler: DeformerHandler? = null

    constructor(handler: DeformerHandler) : this() {
        _handler = handler
    }

    /**
     * Throws NullPointerException if the selection was built with the no-argument constructor and
     * never reinitialized from another selection.
     */
    override val handler: ACParameterControllableHandler
        get() = _handler!!

    override fun deepCopy(param: CopyParam): RotationDeformerSelection {
        val ret = RotationDeformerSelection()
        ret.reinit(this, param)
        return ret
    }

    /**
     * Rejects any other selection type before any state changes. After the base copy, the handler
     * is shared with the source selection.
     */
    override fun reinit(from: ICopyable, param: CopyParam) {
        if (from !is RotationDeformerSelection) throw IllegalStateException("type mismatch : $from")
        super.reinit(from, param)
        _handler = from._handler
    }

    override fun toString(): String = _handler?.getSource()?.nameOrIdString ?: "RotationDeformerSelection"
}
