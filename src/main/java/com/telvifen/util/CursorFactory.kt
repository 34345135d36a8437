/*
 * Turns a CursorType into a CCursor through CursorLoader, and turns an integer code or an index
 * from 0 to 7 into a CursorSet from its factory functions, returning null for anything not listed.
 */
package com.telvifen.util

import com.telvifen.cursor.CursorSet
import com.telvifen.type.CCursor
import com.telvifen.util.image2.CursorType
import jp.lanlanex.ui.swing.cursor.CursorLoader
import java.awt.Cursor

object CursorFactory {
    fun createCursor(cursorType: CursorType): CCursor {
        // A null from the loader becomes CCursor.empty, so callers never get a null CCursor.
        val cursor: Cursor? = CursorLoader.getCursor(cursorType.cursorNo)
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
        return when (toolCode) {
            200 -> CursorSet.rotateNw()
            201 -> CursorSet.rotateNe()
            202 -> CursorSet.rotateSe()
            203 -> CursorSet.rotateSw()
            204 -> CursorSet.rotateN()
            205 -> CursorSet.rotateE()
            206 -> CursorSet.rotateS()
            207 -> CursorSet.rotateW()
            300 -> CursorSet.resizeNw()
            301 -> CursorSet.resizeNe()
            302 -> CursorSet.resizeN()
            303 -> CursorSet.resizeW()
            304 -> CursorSet.resizeE()
            305 -> CursorSet.resizeSw()
            306 -> CursorSet.resizeS()
            307 -> CursorSet.resizeSe()
            1200 -> CursorSet.arrowBig()
            else -> null
        }
    }

    fun getToolByIndex(index: Int): CursorSet? {
        // 0から順に lu ru u l r ld d rd
        return when (index) {
            // Index i gives the same set as code 300 + i in getToolByCode; index 3 and code 303
            // both give resizeW().
            0 -> CursorSet.resizeNw()
            1 -> CursorSet.resizeNe()
            2 -> CursorSet.resizeN()
            3 -> CursorSet.resizeW()
            4 -> CursorSet.resizeE()
            5 -> CursorSet.resizeSw()
            6 -> CursorSet.resizeS()
            7 -> CursorSet.resizeSe()
            else -> null
        }
    }
}
