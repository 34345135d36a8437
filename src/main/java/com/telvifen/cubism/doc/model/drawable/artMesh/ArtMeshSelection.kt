/*
 * Holds the selection state for one art mesh, tied to the ArtMeshHandler it was created for;
 * copies share that handler rather than copy it.
 */
package com.telvifen.cubism.doc.model.drawable.artMesh

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.selection.ACParameterControllableSelection

/**
 * アートメッシュの選択状態（選んだアートメッシュと、その頂点）。
 */
class ArtMeshSelection() : ACParameterControllableSelection() {

    /**
     * Null only for a selection made by the no-argument constructor and not yet filled by reinit;
     * reading handler in that state throws.
     */
    private var _handler: ArtMeshHandler? = null

    constructor(handler: ArtMeshHandler) : this() {
        _handler = handler
    }

    override val handler: ArtMeshHandler
        get() = _handler!!

    override fun deepCopy(param: CopyParam): ArtMeshSelection {
        val ret = ArtMeshSelection()
        ret.reinit(this, param)
        return ret
    }

    override fun reinit(from: ICopyable, param: CopyParam) {
        // Copying from any other selection type fails at once.
        if (from !is ArtMeshSelection) throw IllegalStateException("type mismatch : $from")
        super.reinit(from, param)
        _handler = from._handler
    }

    override fun toString(): String = _handler?.artMeshSource?.nameOrIdString ?: "ArtMeshSelection"
}
