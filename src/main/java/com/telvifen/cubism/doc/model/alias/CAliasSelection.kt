/*
 * Selection state for an alias that carries only a reference to its AliasHandler. deepCopy creates
 * an empty selection and reinit copies the base state and then the same handler, so copies share
 * one handler object.
 */
package com.telvifen.cubism.doc.model.alias

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.ACParameterControllableHandler
import com.telvifen.cubism.doc.selection.ACParameterControllableSelection

/**
 * エイリアスの選択状態。
 */
class CAliasSelection() : ACParameterControllableSelection() {

    private var _handler: AliasHandler? = null

    constructor(handler: AliasHandler) : this() {
        _handler = handler
    }

    /**
     * Throws if the selection was built with the no-argument constructor and never reinitialized
     * from another one.
     */
    override val handler: ACParameterControllableHandler
        get() = _handler!!

    override fun deepCopy(param: CopyParam): CAliasSelection {
        val ret = CAliasSelection()
        ret.reinit(this, param)
        return ret
    }

    override fun reinit(from: ICopyable, param: CopyParam) {
        // Other selection types are rejected before any state is copied.
        if (from !is CAliasSelection) throw IllegalStateException("type mismatch : $from")
        super.reinit(from, param)
        _handler = from._handler
    }

    /**
     * Falls back to the class name when there is no handler or the source has no name.
     */
    override fun toString(): String = _handler?.getSource()?.nameOrIdString ?: "CAliasSelection"
}
