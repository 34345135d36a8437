package com.telvifen.cubism.view.context.actionManager

import com.telvifen.ui.event.CInputEvent
import com.telvifen.ui.event.CKeyEvent
import com.telvifen.ui.event.EventType
import com.telvifen.ui.event.WidgetMouseEvent
import com.telvifen.util.GuiUtils
import java.awt.event.InputEvent
import java.awt.event.KeyEvent

/**
 * Tests input events against a shortcut text such as "Ctrl+R", "Space+(Shift)+MouseLeft" or
 * "MouseWheel": parts joined by '+', a part in brackets may be held or not. Ctrl, Alt and Shift
 * that the text does not name must be up, and so must every other key; the mouse parts are
 * MouseLeft, MouseRight, MouseCenter and MouseWheel.
 */
class ShortcutMatcher(shortcut: String) {
    private enum class Mouse { LEFT, RIGHT, CENTER, WHEEL }

    private val requiredModifiers = HashSet<Int>()
    private val optionalModifiers = HashSet<Int>()
    private val requiredKeys = HashSet<Int>()
    private val optionalKeys = HashSet<Int>()
    private var mouse: Mouse? = null

    init {
        // Empty parts are skipped, so "Ctrl++R" reads as "Ctrl+R".
        for (raw in shortcut.split('+').map { it.trim() }.filter { it.isNotEmpty() }) {
            // A part is optional only when it both opens and closes with a bracket.
            val optional = raw.startsWith("(") && raw.endsWith(")")
            val name = if (optional) raw.substring(1, raw.length - 1).trim() else raw
            val mouseButton = when (name.lowercase()) {
                "mouseleft" -> Mouse.LEFT
                "mouseright" -> Mouse.RIGHT
                "mousecenter", "mousemiddle" -> Mouse.CENTER
                "mousewheel" -> Mouse.WHEEL
                else -> null
            }
            if (mouseButton != null) {
                // Only one mouse part is kept; a later one replaces an earlier one.
                mouse = mouseButton
                continue
            }
            val modifier = when (name.lowercase()) {
                "ctrl", "control", "cmd", "command" -> CTRL
                "alt", "option" -> ALT
                "shift" -> SHIFT
                else -> null
            }
            if (modifier != null) {
                (if (optional) optionalModifiers else requiredModifiers) += modifier
            } else {
                (if (optional) optionalKeys else requiredKeys) += keyCodeOf(name)
            }
        }
    }

    /** Whether [event] fits the shortcut (a key shortcut fits key events, a mouse one mouse events). */
    fun matches(event: CInputEvent): Boolean = matches(event, false)

    /**
     * As [matches]; with [ignoreButton] a left-button shortcut fits any mouse event whatever its
     * button (not a wheel event): a move finds the action a left press would start.
     */
    fun matches(event: CInputEvent, ignoreButton: Boolean): Boolean {
        for (m in listOf(CTRL, ALT, SHIFT)) {
            val down = when (m) {
                CTRL -> event.isCtrlDown()
                ALT -> event.isAltDown()
                else -> event.isShiftDown()
            }
            if (down && m !in requiredModifiers && m !in optionalModifiers) return false
            if (!down && m in requiredModifiers) return false
        }
        // Ctrl, Alt and Shift are tested through the event's flags above, so their keys are left
        // out of the held keys.
        val held = GuiUtils.pressedKeys.filter { it !in MODIFIER_KEYS }.toHashSet()
        // The key of this press counts as held even when pressedKeys does not list it.
        if (event is CKeyEvent && event.eventType == EventType.KEY_PRESSED) held += event.keyCode.vkCode
        if (!held.containsAll(requiredKeys)) return false
        // Any other key held fails the match: "Ctrl+R" does not fit while Space is held.
        if (held.any { it !in requiredKeys && it !in optionalKeys }) return false

        // A shortcut with no mouse part fits only key events.
        val button = mouse ?: return event is CKeyEvent
        val me = event as? WidgetMouseEvent ?: return false
        if (button == Mouse.WHEEL) return event.isMouseWheel()
        if (event.isMouseWheel()) return false
        if (ignoreButton) return button == Mouse.LEFT
        return when (event.eventType) {
            // On a move or a drag the held buttons are read from the modifier mask; a right-button
            // shortcut is the else branch.
            EventType.MOUSE_DRAGGED, EventType.MOUSE_MOVED -> when (button) {
                Mouse.LEFT -> (event.modifiersEx and InputEvent.BUTTON1_DOWN_MASK) != 0
                Mouse.CENTER -> (event.modifiersEx and InputEvent.BUTTON2_DOWN_MASK) != 0
                else -> (event.modifiersEx and InputEvent.BUTTON3_DOWN_MASK) != 0
            }
            else -> when (button) {
                Mouse.LEFT -> me.isLeftButton()
                Mouse.CENTER -> me.isCenterButton()
                else -> me.isRightButton()
            }
        }
    }

    private companion object {
        const val CTRL = 0
        const val ALT = 1
        const val SHIFT = 2

        val MODIFIER_KEYS = setOf(KeyEvent.VK_SHIFT, KeyEvent.VK_CONTROL, KeyEvent.VK_ALT, KeyEvent.VK_META, KeyEvent.VK_WINDOWS, KeyEvent.VK_ALT_GRAPH)

        /** "Space", "R", "F1", "Delete" ... as AWT key codes; a single character by its key. */
        fun keyCodeOf(name: String): Int {
            // "Page Down" becomes VK_PAGE_DOWN; names are uppercased and spaces turned into
            // underscores.
            val field = runCatching { KeyEvent::class.java.getField("VK_" + name.uppercase().replace(' ', '_')) }.getOrNull()
            if (field != null) return field.getInt(null)
            if (name.length == 1) return KeyEvent.getExtendedKeyCodeForChar(name[0].code)
            throw IllegalArgumentException("unknown key in shortcut: $name")
        }
    }
}
