/*
 * Maps AWT drag-and-drop action constants to an enum: each entry carries its DnDConstants value,
 * and fromJavaValue turns a raw value back into an entry.
 */
package com.telvifen.ui.tree

import java.awt.dnd.DnDConstants

enum class DropAction(val javaValue: Int) {
    NONE(DnDConstants.ACTION_NONE),
    COPY(DnDConstants.ACTION_COPY),
    MOVE(DnDConstants.ACTION_MOVE),
    COPY_OR_MOVE(DnDConstants.ACTION_COPY_OR_MOVE),
    LINK(DnDConstants.ACTION_REFERENCE),
    REFERENCE(DnDConstants.ACTION_REFERENCE);

    companion object {
        /**
         * Only exact single constants match, so a combined flag other than COPY_OR_MOVE, for
         * example COPY plus REFERENCE, throws IllegalStateException.
         */
        fun fromJavaValue(value: Int): DropAction {
            return when (value) {
                DnDConstants.ACTION_NONE -> NONE
                DnDConstants.ACTION_COPY -> COPY
                DnDConstants.ACTION_MOVE -> MOVE
                DnDConstants.ACTION_COPY_OR_MOVE -> COPY_OR_MOVE
                // LINK and REFERENCE share one value; it maps to LINK.
                DnDConstants.ACTION_REFERENCE -> LINK
                else -> throw IllegalStateException("Not supported  : $value")
            }
        }
    }
}
