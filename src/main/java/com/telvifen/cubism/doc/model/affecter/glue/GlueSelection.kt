/*
 * Selection state for a glue that carries only a reference to its GlueEditHandler. deepCopy
 * creates an empty selection and reinit fills it, copying the base state and then sharing the same
 * handler, so a copy points at the same handler object.
 */
package com.telvifen.cubism.doc.model.affecter.glue

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.ACParameterControllableHandler
import com.telvifen.cubism.doc.selection.ACParameterControllableSelection

/**
 * 接着の選択状態。
 */
class GlueSelection() : ACParameterControllableSelection() {

    private var _handler: GlueEditHandler? = null

    constructor(handler: GlueEditHandler) : this() {
        _handler = handler
    }

    /**
     * Throws if the selection was built with the no-argument constructor and never reinitialized
     * from another one.
     */
    override val handler: GlueEditHandler
        get() = _handler!!

    override fun deepCopy(param: CopyParam): GlueSelection {
        val ret = GlueSelection()
        ret.reinit(this, param)
        return ret
    }

    override fun reinit(from: ICopyable, param: CopyParam) {
        // Other selection types are rejected before any state is copied.
        if (from !is GlueSelection) throw IllegalStateException("type mismatch : $from")
        super.reinit(from, param)
        _handler = from._handler
    }

    /**
     * Falls back to the class name when there is no handler or the source has no name.
     */
    override fun toString(): String = _handler?.getSource()?.nameOrIdString ?: "GlueSelection"
}
