/*
 * Puts plain text on the system clipboard through AWT's Toolkit.
 */
package com.telvifen.util

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/**
 * システムのクリップボード
 */
object ClipboardUtil {
    fun copyText(text: String) {
        val selection = StringSelection(text)
        // The selection also acts as its own clipboard owner.
        Toolkit.getDefaultToolkit().systemClipboard.setContents(selection, selection)
    }
}
