package jp.lanlanex.ui.cursor

import java.awt.Cursor

/**
 * Cursors of the legacy UI.
 */
object CursorKit {
    val instance get() = this

    /** The standard cursors */
    object Presets {
        /**
         * The platform's default cursor, the same one DefaultCursor.get() returns.
         */
        fun defaultCursor(): Cursor = Cursor.getDefaultCursor()
    }
}
