/*
 * Hands out FontFactory dialog fonts, either at the default size or at a given size.
 */
package com.telvifen.util

import com.telvifen.type.CFont

/**
 * GUI 用フォント ([FontFactory] のダイアログフォント)
 */
object FontUtil {
    val instance get() = this

    /** 既定の大きさのダイアログフォント */
    fun createFont(): CFont = FontFactory.dialogFont()

    fun dialogFont(size: Int): CFont = FontFactory.dialogFont(size)
}
