package com.telvifen.ui.swingImpl

/**
 * Implemented by menu components, and their UI delegates, that draw a highlight while a sibling
 * popup is open. A component passes the popup state on to its UI delegate.
 */
interface Highlightable {
    fun setPopupOpen(opened: Boolean) {}

    /** Sets or clears the hover highlight (cleared when the pointer leaves towards another item). */
    fun setHighlighted(highlighted: Boolean) {}
}
