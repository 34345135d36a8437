package com.telvifen.res.cursor

import com.telvifen.cursor.CursorSet
import com.telvifen.type.CCursor
import java.awt.Component

/**
 * A cursor image set that makes the cursor fitting the screen of a component.
 */
class CursorIcon(private val cursorSet: CursorSet) {

    fun createCursor(component: Component): CCursor? = cursorSet.toCCursorForComponent(component)
}
