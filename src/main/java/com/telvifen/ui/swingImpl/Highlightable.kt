package com.telvifen.ui.swingImpl

/**
 * Implemented by menu components whose UI delegate draws a highlight while a sibling popup is
 * open.
 */
interface Highlightable {
    fun setPopupOpen(opened: Boolean)
}
