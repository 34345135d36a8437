/*
 * Holds one shortcut as a key code plus a modifier mask, set by the constructor, set or parse, and
 * turns it into display text through ShortcutUtil. A key is empty only when both values are zero.
 * getString returns an empty string whenever keyCode is zero, even if modifiers are set. Equality
 * compares both fields.
 */
package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.util.ShortcutUtil
import jp.lanlanex.util.SwingUtil

class ShortcutKey {

    private var keyCode: Int = 0
    private var modifiers: Int = 0

    constructor()

    constructor(keyCode: Int, modifiers: Int) {
        set(keyCode, modifiers)
    }

    fun isEmpty(): Boolean =
        (keyCode == 0) && (modifiers == 0)

    operator fun set(keyCode: Int, modifiers: Int) {
        this.keyCode = keyCode
        this.modifiers = modifiers
    }

    /**
     * 修飾キーとキーからなる表示用の文字列を返す。
     * キーが未設定なら空文字列。
     */
    fun getString(): String {
        if (keyCode == 0) return ""
        // Modifier names come first, then the key name.
        return ShortcutUtil.lookupKeyNameStrict(modifiers) +
            ShortcutUtil.getKeyName(keyCode)
    }

    fun parse(s: String?) {
        // Null or empty input resets both fields, so isEmpty becomes true; otherwise both are
        // parsed from the same string.
        if (s == null || "" == s) {
            modifiers = 0
            keyCode = 0
        } else {
            modifiers = ShortcutUtil.parseModifiers(s)
            keyCode = ShortcutUtil.parseKeyCode(s)
        }
    }

    override fun toString(): String = getString()

    override fun equals(other: Any?): Boolean {
        val key = other as ShortcutKey?
        return (this.keyCode == key!!.keyCode) && (this.modifiers == key.modifiers)
    }

    /**
     * The hash adds keyCode to a fixed constant for each of the three modifier flags present, so
     * keys that are equal by equals get equal hashes.
     */
    override fun hashCode(): Int =
        keyCode +
            (if ((modifiers and SwingUtil.PRIMARY_MODIFIER_MASK) != 0) 0xFFFF else 0) +
            (if ((modifiers and SwingUtil.SECONDARY_MODIFIER_MASK) != 0) 0xFFFFF else 0) +
            (if ((modifiers and 1) != 0) 0xFFFFFF else 0)

    companion object {

        private const val prefix: String = "v"
    }
}
