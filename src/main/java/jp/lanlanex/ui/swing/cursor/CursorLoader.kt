package jp.lanlanex.ui.swing.cursor

import com.telvifen.cursor.CursorSet
import java.awt.Cursor

/**
 * Image cursors by cursor number: 200-207 rotate, 300-307 resize, 1200 the big arrow, each in
 * the size that fits the screen. Other numbers have no image cursor.
 */
object CursorLoader {
    val instance get() = this

    /**
     * Returns null for any number not listed.
     */
    fun getCursor(cursorNo: Int): Cursor? {
        val set: CursorSet = when (cursorNo) {
            200 -> CursorSet.rotateNw()
            201 -> CursorSet.rotateNe()
            202 -> CursorSet.rotateSe()
            203 -> CursorSet.rotateSw()
            204 -> CursorSet.rotateN()
            205 -> CursorSet.rotateE()
            206 -> CursorSet.rotateS()
            207 -> CursorSet.rotateW()
            // Within 300-307 the order is not clockwise: 302 is N, 303 W, 304 E, 305 SW.
            300 -> CursorSet.resizeNw()
            301 -> CursorSet.resizeNe()
            302 -> CursorSet.resizeN()
            303 -> CursorSet.resizeW()
            304 -> CursorSet.resizeE()
            305 -> CursorSet.resizeSw()
            306 -> CursorSet.resizeS()
            307 -> CursorSet.resizeSe()
            1200 -> CursorSet.arrowBig()
            else -> return null
        }
        return set.getCursorForConfiguration(null)
    }
}
