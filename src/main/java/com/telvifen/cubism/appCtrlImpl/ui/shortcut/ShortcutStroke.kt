package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import jp.lanlanex.util.KeyNames
import java.awt.Toolkit
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.KeyStroke

/**
 * ショートカットの1ストローク: a key code with its modifiers (extended masks); key code 0 is no
 * shortcut. Its text form is the saved one, modifiers in front of the key name ("CTRL+SHIFT+Z").
 */
class ShortcutStroke(val keyCode: Int, modifiers: Int) {

    /** Only the Ctrl, Meta, Alt and Shift bits count. */
    val modifiers: Int = if (keyCode == 0) 0 else modifiers and MODIFIER_MASK

    /**
     * An empty stroke always has modifiers 0, so every empty stroke equals EMPTY and hashes alike.
     */
    fun isEmpty(): Boolean = keyCode == 0

    /** The saved text ("CTRL+S"), "" for no shortcut. */
    fun toText(): String = if (isEmpty()) "" else KeyNames.modifiersText(modifiers) + KeyNames.keyText(keyCode)

    /** The text shown to the user, in the platform's words ("Ctrl+S"). */
    fun displayText(): String {
        if (isEmpty()) return ""
        val mods = InputEvent.getModifiersExText(modifiers)
        // For example "Ctrl+Shift+Z". A key without modifiers shows only its name.
        return if (mods.isEmpty()) KeyEvent.getKeyText(keyCode) else mods + "+" + KeyEvent.getKeyText(keyCode)
    }

    /**
     * Null for no shortcut, so callers can skip or clear the binding.
     */
    fun toKeyStroke(): KeyStroke? = if (isEmpty()) null else KeyStroke.getKeyStroke(keyCode, modifiers)

    /** A stroke with Ctrl, Meta or Alt, or a function key: one that typing text never makes. */
    fun isCommandStroke(): Boolean =
        modifiers and (InputEvent.CTRL_DOWN_MASK or InputEvent.META_DOWN_MASK or InputEvent.ALT_DOWN_MASK) != 0 ||
            keyCode in KeyEvent.VK_F1..KeyEvent.VK_F12 || keyCode in KeyEvent.VK_F13..KeyEvent.VK_F24

    override fun equals(other: Any?): Boolean =
        other is ShortcutStroke && other.keyCode == keyCode && other.modifiers == modifiers

    /**
     * This is consistent with equals, since both use only the key code and the masked modifiers.
     */
    override fun hashCode(): Int = keyCode * 31 + modifiers

    override fun toString(): String = toText()

    companion object {
        private const val MODIFIER_MASK = InputEvent.CTRL_DOWN_MASK or InputEvent.META_DOWN_MASK or
            InputEvent.ALT_DOWN_MASK or InputEvent.SHIFT_DOWN_MASK

        @JvmField
        val EMPTY = ShortcutStroke(0, 0)

        /**
         * Reads a saved text. "MENU" is the platform's menu modifier (Ctrl, Command on macOS);
         * COMMAND/CMD count as META, OPTION as ALT, CONTROL as CTRL. Null, "" or an unknown key
         * give [EMPTY].
         */
        @JvmStatic
        fun parse(text: String?): ShortcutStroke {
            if (text.isNullOrBlank()) return EMPTY
            // Case and spaces are ignored, so "ctrl + shift + z" reads as Z with CTRL and SHIFT.
            val tokens = text.uppercase().split('+').map { it.trim() }
            // "CTRL++" names the plus key: the last token is empty then.
            val keyName = if (tokens.last().isEmpty() && tokens.size > 1) "PLUS" else tokens.last()
            val keyCode = KeyNames.codeOf(keyName)
            if (keyCode == KeyEvent.VK_UNDEFINED) return EMPTY
            var mods = 0
            for (token in tokens.dropLast(1)) {
                mods = mods or when (token) {
                    "MENU" -> menuMask()
                    "CTRL", "CONTROL" -> InputEvent.CTRL_DOWN_MASK
                    "META", "COMMAND", "CMD" -> InputEvent.META_DOWN_MASK
                    "ALT", "OPTION" -> InputEvent.ALT_DOWN_MASK
                    "SHIFT" -> InputEvent.SHIFT_DOWN_MASK
                    else -> 0
                }
            }
            return ShortcutStroke(keyCode, mods)
        }

        /** The stroke of a key press. */
        @JvmStatic
        fun of(e: KeyEvent): ShortcutStroke = ShortcutStroke(e.keyCode, e.modifiersEx)

        private fun menuMask(): Int = try {
            Toolkit.getDefaultToolkit().menuShortcutKeyMaskEx
        } catch (e: Throwable) {
            // Headless: no toolkit to ask.
            InputEvent.CTRL_DOWN_MASK
        }
    }
}
