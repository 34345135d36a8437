package com.telvifen.res.cursor

import com.telvifen.cursor.CursorSet
import com.telvifen.type.CCursor
import java.awt.Component

/**
 * A cursor image set that makes the cursor fitting the screen of a component.
 */
class CursorIcon(private val cursorSet: CursorSet) {

    /** The cursor for the component's screen; the default cursor where no image fits. */
    fun createCursor(component: Component): CCursor =
        cursorSet.toCCursorForComponent(component) ?: CCursor.defaultCursor()
}
