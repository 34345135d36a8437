/*
 * Converts between key codes and shortcut text and turns modifier words into GuiUtils masks. It
 * also walks widget trees to attach callbacks keyed by each button's action command. Two lookup
 * tables are filled once in init, one from punctuation key codes to their symbols and one
 * reversed. Lookups try these tables first and fall back to KeyNames.
 */
package com.telvifen.util

import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CContainer
import com.telvifen.ui.control.CAbstractButton
import com.telvifen.ui.event.CKeyCode
import com.telvifen.ui.menu.CButtonMenu
import com.telvifen.ui.menu.CMenu
import com.telvifen.ui.menu.CMenuBar
import com.telvifen.ui.window.CDialog
import com.telvifen.ui.window.CFrame
import com.telvifen.ui.window.CWindow
import java.awt.event.KeyEvent
import java.util.Locale
import jp.lanlanex.util.KeyNames
import strings.StringCodec

object ShortcutUtil {
    /**
     * Punctuation symbols that getKeyName prefers over the KeyNames name for the same code.
     */
    private val keyCodeNames: HashMap<Int, String> = HashMap<Int, String>()
    private val nameToKeyCode: HashMap<String, Int> = HashMap<String, Int>()

    init {
        keyCodeNames[KeyEvent.VK_MINUS] = "-"
        keyCodeNames[KeyEvent.VK_EQUALS] = "="
        keyCodeNames[KeyEvent.VK_AMPERSAND] = "&"
        keyCodeNames[KeyEvent.VK_ASTERISK] = "*"
        keyCodeNames[KeyEvent.VK_QUOTEDBL] = "\""
        keyCodeNames[KeyEvent.VK_LESS] = "<"
        keyCodeNames[KeyEvent.VK_GREATER] = ">"
        keyCodeNames[KeyEvent.VK_BRACELEFT] = "{"
        keyCodeNames[KeyEvent.VK_BRACERIGHT] = "}"
        keyCodeNames[KeyEvent.VK_BACK_QUOTE] = "`"
        keyCodeNames[KeyEvent.VK_QUOTE] = "'"
        keyCodeNames[KeyEvent.VK_AT] = "@"
        keyCodeNames[KeyEvent.VK_COLON] = ":"
        keyCodeNames[KeyEvent.VK_CIRCUMFLEX] = "^"
        keyCodeNames[KeyEvent.VK_DOLLAR] = "$"
        keyCodeNames[KeyEvent.VK_EURO_SIGN] = StringCodec.decode("€")
        keyCodeNames[KeyEvent.VK_EXCLAMATION_MARK] = "!"
        keyCodeNames[KeyEvent.VK_INVERTED_EXCLAMATION_MARK] = StringCodec.decode("¡")
        keyCodeNames[KeyEvent.VK_LEFT_PARENTHESIS] = "("
        keyCodeNames[KeyEvent.VK_NUMBER_SIGN] = "#"
        keyCodeNames[KeyEvent.VK_PLUS] = "+"
        keyCodeNames[KeyEvent.VK_RIGHT_PARENTHESIS] = ")"
        keyCodeNames[KeyEvent.VK_UNDERSCORE] = "_"

        // Reverse of keyCodeNames, so parseKeyCode can turn those same symbols back into codes.
        for ((key, value) in keyCodeNames) {
            nameToKeyCode[value] = key
        }
    }


    fun lookupKeyName(keyCode: Int): String? {
        return KeyNames.nameOf(keyCode)
    }

    fun getKeyName(keyCode: Int): String? {
        // The table wins, and KeyNames is only asked for codes missing from it.
        return keyCodeNames[keyCode] ?: lookupKeyName(keyCode)
    }

    /**
     * Only the text after the last '+' is looked up in the symbol table, so "Ctrl+-" yields
     * VK_MINUS. The KeyNames fallback receives the whole original string, not that trailing part.
     */
    fun parseKeyCode(str: String): Int {
        val str2 = str.uppercase(Locale.getDefault())
        // Checked on the upper-cased text before the split on '+'.
        if (str2.contains(CKeyCode.VK_ADD.keyName)) {
            return CKeyCode.StringToKeyCode(CKeyCode.VK_ADD.keyName)
        }

        var key = str
        val lastIndexOf = key.lastIndexOf("+")
        if (lastIndexOf >= 0) {
            key = key.substring(lastIndexOf + 1)
        }

        return nameToKeyCode[key] ?: KeyNames.codeOf(str)
    }

    fun lookupKeyNameStrict(keyCode: Int): String  {
        return KeyNames.strictNameOf(keyCode)
    }

    /**
     * Matching is by substring on upper-cased text, so word order and separators do not matter.
     * Unknown words are ignored, and each word adds its mask at most once. CTRL and COMMAND set
     * ctrlMask, ALT and OPTION set metaMask, and META and CONTROL set altMask. For example
     * "Ctrl+Shift" gives ctrlMask | shiftMask.
     */
    fun parseModifiers(modifiers: String): Int {
        val str = modifiers.uppercase(Locale.getDefault())
        var result = 0

        if (str.indexOf("CTRL") >= 0) {
            result = result or GuiUtils.ctrlMask
        }
        if (str.indexOf("COMMAND") >= 0) {
            result = result or GuiUtils.ctrlMask
        }
        if (str.indexOf("ALT") >= 0) {
            result = result or GuiUtils.metaMask
        }
        if (str.indexOf("OPTION") >= 0) {
            result = result or GuiUtils.metaMask
        }
        if (str.indexOf("SHIFT") >= 0) {
            result = result or GuiUtils.shiftMask
        }

        if (str.indexOf("META") >= 0) {
            result = result or GuiUtils.altMask
        }
        if (str.indexOf("CONTROL") >= 0) {
            result = result or GuiUtils.altMask
        }
        return result
    }

    /**
     * Only a CFrame is walked, through its content pane and its menu bar. Every other window only
     * logs an assertion failure.
     */
    fun addActionListeners(window: CWindow?, actionProc: (String) -> Unit) {
        when (window) {
            is CFrame -> {
                addActionListeners(window.contentPane, actionProc)
                addActionListeners(window.menuBar, actionProc)
            }
            is CDialog -> {
                DebugUtil.logAssertionError(false)
            }
            else -> {
                DebugUtil.logAssertionError(false)
            }
        }
    }

    /**
     * Recurses depth-first and returns at once on null. A widget that fits several branches takes
     * the first matching one, so the menu cases are tried before the general button and container
     * cases.
     */
    fun addActionListeners(comp: CWidget?, actionProc: (String) -> Unit) {
        comp ?: return

        when (comp) {
            is CMenuBar -> {
                for (c in comp.menus) {
                    addActionListeners(c, actionProc)
                }
            }
            is CMenu -> {
                for (c in comp.items) {
                    addActionListeners(c, actionProc)
                }
            }
            is CButtonMenu -> {
                for (c in comp.popupMenu.menuItems) {
                    addActionListeners(c, actionProc)
                }
            }
            is CAbstractButton -> {
                // The command is read once, at registration. Buttons without a command get no
                // listener, and a command changed later is not seen by the callback.
                val command = comp.actionCommand

                if (command != null) {
                    comp.addOnAction {
                        actionProc(command)
                    }
                }
            }
            is CContainer -> {
                for (c in comp.children) {
                    addActionListeners(c, actionProc)
                }
            }
        }
    }
}
