package com.telvifen.util

import com.telvifen.cursor.CursorSet
import com.telvifen.type.CCursor
import com.telvifen.util.image2.CursorType
import jp.lanlanex.ui.swing.cursor.CursorLoader
import java.awt.Cursor

object CursorFactory {
    fun createCursor(cursorType: CursorType): CCursor {
        val cursor: Cursor? = CursorLoader.getCursor(cursorType.cursorNo)
        // Never returns null. When the loader has no cursor, the shared CCursor.empty is used
        // instead.
        return if (cursor != null) {
            CCursor(cursor)
        } else {
            CCursor.empty
        }
    }

    /**
     * ツールID からキャッシュ済みCursorSetを返す。
     * 該当無ければnull
     */
    fun getToolByCode(toolCode: Int): CursorSet? {
        // Codes 200–207 map to rotate cursors, 300–307 to resize cursors, and 1200 to the big
        // arrow. Any other code gives null.
        return when (toolCode) {
            200 -> CursorSet.rotateNwLazy
            201 -> CursorSet.rotateNeLazy
            202 -> CursorSet.rotateSeLazy
            203 -> CursorSet.rotateSwLazy
            204 -> CursorSet.rotateNLazy
            205 -> CursorSet.rotateELazy
            206 -> CursorSet.rotateSLazy
            207 -> CursorSet.rotateWLazy
            300 -> CursorSet.resizeNwLazy
            301 -> CursorSet.resizeNeLazy
            302 -> CursorSet.resizeNLazy
            303 -> CursorSet.resizeWLazy
            304 -> CursorSet.resizeELazy
            305 -> CursorSet.resizeSwLazy
            306 -> CursorSet.resizeSLazy
            307 -> CursorSet.resizeSeLazy
            1200 -> CursorSet.arrowBigLazy
            else -> null
        }
    }

    fun getToolByIndex(index: Int): CursorSet? {
        // 0から順に lu ru u l r ld d rd
        return when (index) {
            0 -> CursorSet.resizeNwLazy
            1 -> CursorSet.resizeNeLazy
            2 -> CursorSet.resizeNLazy
            3 -> CursorSet.resizeWLazy
            4 -> CursorSet.resizeELazy
            5 -> CursorSet.resizeSwLazy
            6 -> CursorSet.resizeSLazy
            7 -> CursorSet.resizeSeLazy
            else -> null
        }
    }
}
