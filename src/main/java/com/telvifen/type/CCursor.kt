package com.telvifen.type

import java.awt.Cursor

/**
 * A mouse cursor of the UI, wrapping an AWT cursor ([jCursor]).
 */
class CCursor(val jCursor: Cursor) {

    override fun toString(): String = "CCursor(${jCursor.name})"

    /**
     * The cursors are created once, when the companion is first used. The getters return these
     * shared instances.
     */
    companion object {
        /** The platform default cursor, used where no cursor could be made */
        val empty = CCursor(Cursor.getDefaultCursor())

        /**
         * The same object as empty, so defaultCursor() and pointer() return empty.
         */
        private val defaultCursor = empty
        private val textCursor = CCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR))
        private val handCursor = CCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR))
        private val horizontalResizeCursor = CCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR))
        private val moveCursor = CCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR))

        fun defaultCursor(): CCursor = defaultCursor

        fun textCursor(): CCursor = textCursor

        fun hand(): CCursor = handCursor

        fun horizontalResize(): CCursor = horizontalResizeCursor

        /** Pointing at an item that can be picked */
        fun pointer(): CCursor = defaultCursor

        /** Over an item that reacts to the mouse */
        fun hover(): CCursor = handCursor

        /** While an item is held down */
        fun pressed(): CCursor = moveCursor

        /** While the view is dragged */
        fun dragCursor(): CCursor = moveCursor
    }
}
