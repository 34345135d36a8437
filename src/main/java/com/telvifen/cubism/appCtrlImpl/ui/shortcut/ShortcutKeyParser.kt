package com.telvifen.cubism.appCtrlImpl.ui.shortcut

/**
 * Reads the parts of a shortcut text ("CTRL+SHIFT+A").
 */
object ShortcutKeyParser {
    /**
     * The key part of [text], without its modifiers: "A" for "CTRL+SHIFT+A", "+" style texts
     * ("CTRL++") give "+". Null for a null or empty text.
     */
    @JvmStatic
    fun parse(text: String?): String? {
        if (text.isNullOrEmpty()) return null
        // "CTRL++" would give "" after the last '+', so a trailing "++" is read as the plus key. A
        // text with no '+' ("A") is returned whole.
        if (text.endsWith("++")) return "+"
        return text.substringAfterLast('+')
    }
}
