package com.telvifen.cubism.view.palette.scene.parameterBookmark.ui

/**
 * ブックマークウインドウのロウを持つもの: a row of a [BookmarkPanelWindow] that holds parameter rows
 * ([ParameterBookmarkRowPanel]) and folds them.
 */
interface BookmarkRowHost {

    /** Whether the rows under it are shown. */
    val isExpand: Boolean

    /** Opens or closes the rows under it. */
    fun changeExpand(isOpen: Boolean)

    /** Updates the rows under it for the frame [viewTime]. */
    fun update(viewTime: Int)
}
