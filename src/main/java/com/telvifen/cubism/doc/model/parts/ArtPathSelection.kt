/*
 * Holds the selection state of one art path and shows it as a node in the inspector tree. The
 * ArtPathHandler comes from the second constructor or is copied in reinit. With the no-argument
 * constructor it stays null, so handler and toString throw until a handler is set. deepCopy casts
 * the superclass copy to this type.
 */
package com.telvifen.cubism.doc.model.parts

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathHandler
import com.telvifen.cubism.doc.selection.ACParameterControllableSelection
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CIcon

/**
 *  パスの選択状態保持.
 */
class ArtPathSelection : ACParameterControllableSelection, ICTreeAccessible {

    /**
     * Nullable backing field; the handler getter asserts it non-null.
     */
    private var _handler: ArtPathHandler? = null

    /**
     * ArtPathHandler
     */
    override val handler: ArtPathHandler
        get() = _handler!!

    override val treeAccess: TreeAccess = object : TreeAccess(this) {
        override fun getText(selector: TreeSelector): String {
            return "${this@ArtPathSelection} (ArtPath Selection)"
        }

        override fun getIcon(selector: TreeSelector): CIcon {
            return CIcon.artPathIcon()
        }
    }

    /**
     *  コンストラクタ.
     */
    constructor() {
        // Do nothing
    }

    /**
     *  コンストラクタ.
     */
    constructor(handler: ArtPathHandler) {
        this._handler = handler
    }

    /**
     *  ディープコピー.
     *
     *  @return コピー情報
     */
    override fun deepCopy(param: CopyParam): ArtPathSelection =
            super.deepCopy(param) as ArtPathSelection

    override fun reinit(from: ICopyable, param: CopyParam) {
        // A source of another type is ignored, and nothing is copied, not even the superclass
        // state.
        if (from !is ArtPathSelection) return

        super.reinit(from, param)

        // The copy shares the same handler object as the source.
        _handler = from._handler
    }

    override fun clearSubSelection() {
        pointSelector.clear()
    }

    override fun toString(): String {
        // The local name is preferred, with the id text as fallback; the tree text above is built
        // from this.
        return handler.artPathSource.localName ?: handler.artPathSource.id.toString()
    }

}
