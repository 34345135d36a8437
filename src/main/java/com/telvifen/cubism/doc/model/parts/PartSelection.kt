/*
 * Selection state for one part that carries the part handler given to its constructor. Copies
 * share that handler, and the inspector tree node is built anew on each access.
 */
package com.telvifen.cubism.doc.model.parts

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.selection.ACParameterControllableSelection
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.TreeAccess

/**
 * パーツの選択状態。
 */
class PartSelection() : ACParameterControllableSelection(), ICTreeAccessible {

    private var _handler: PartHandler? = null

    constructor(handler: PartHandler) : this() {
        _handler = handler
    }

    /**
     * Throws when the no-argument constructor was used and neither the handler constructor nor
     * reinit has set the handler.
     */
    override val handler: PartHandler
        get() = _handler!!

    override val treeAccess: TreeAccess
        get() = PartSelectionTree(this)

    override fun deepCopy(param: CopyParam): PartSelection {
        val ret = PartSelection()
        ret.reinit(this, param)
        return ret
    }

    override fun reinit(from: ICopyable, param: CopyParam) {
        if (from !is PartSelection) throw IllegalStateException("type mismatch : $from")
        super.reinit(from, param)
        // Only the reference is assigned, so the copy and the original point at the same handler.
        _handler = from._handler
    }

    override fun toString(): String = _handler?.getSource()?.nameOrIdString ?: "PartSelection"
}
