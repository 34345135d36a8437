package jp.lanlanex.util

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/**
 * The system clipboard.
 */
object ClipboardUtil {
    val instance get() = this

    /** Puts [text] on the system clipboard. */
    fun copy(text: String) {
        val selection = StringSelection(text)
        // The selection is also its own owner, so losing ownership needs no separate callback.
        Toolkit.getDefaultToolkit().systemClipboard.setContents(selection, selection)
    }
}
