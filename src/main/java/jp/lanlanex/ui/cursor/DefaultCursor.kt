package jp.lanlanex.ui.cursor

import java.awt.Cursor

/**
 * The cursor a component shows when no tool sets one.
 */
object DefaultCursor {
    val instance get() = this

    /**
     * Takes the default cursor from AWT on every call.
     */
    fun get(): Cursor = Cursor.getDefaultCursor()
}
