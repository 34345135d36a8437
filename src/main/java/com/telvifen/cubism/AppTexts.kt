package com.telvifen.cubism

/**
 * 画面の文言。These texts were taken out of the code into this accessor; they are not restored
 * and stay empty.
 */
object AppTexts {
    /**
     * Always empty.
     */
    fun projectPaletteSubtitle(): String = ""
}
