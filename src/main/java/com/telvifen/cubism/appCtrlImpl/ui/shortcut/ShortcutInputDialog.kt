package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import app.text.Messages
import com.telvifen.type.CInsets
import com.telvifen.ui.border.CEmptyBorder
import com.telvifen.ui.container.CBorderPane
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.window.CDialog
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/**
 * ショートカットキーを入力するダイアログ: shown modally, it takes the first key pressed (with its
 * modifiers) that [InputMode] accepts. Clear gives an empty stroke; Cancel and the close box give
 * nothing ([isAccepted] false).
 *
 * @param current the stroke being replaced (Clear is disabled when it is empty)
 */
class ShortcutInputDialog(owner: Window?, current: ShortcutStroke, private val mode: InputMode) :
    CDialog(Messages.translate("CORE-0006"), true, owner) {

    /** The keys the dialog accepts. */
    enum class InputMode {
        /** A key with a modifier, or one of the editing and paging keys alone. */
        NORMAL_SHORTCUT,

        /** A key without modifiers. */
        SINGLE_KEY,

        /** Any key. */
        BOTH
    }

    /**
     * Starts as the current stroke, so getResult gives that back when the dialog is cancelled.
     */
    private var result: ShortcutStroke = current

    private var accepted = false

    /** Keys accepted without a modifier in [InputMode.NORMAL_SHORTCUT]. */
    private val plainKeys = intArrayOf(
        KeyEvent.VK_DELETE, KeyEvent.VK_BACK_SPACE, KeyEvent.VK_HOME, KeyEvent.VK_END,
        KeyEvent.VK_ENTER, KeyEvent.VK_PAGE_UP, KeyEvent.VK_PAGE_DOWN
    )

    private val modifierKeys = intArrayOf(
        KeyEvent.VK_SHIFT, KeyEvent.VK_CONTROL, KeyEvent.VK_ALT, KeyEvent.VK_META, KeyEvent.VK_ALT_GRAPH
    )

    /** Takes the key presses while the dialog is shown, before any component sees them. */
    private val dispatcher = KeyEventDispatcher { e ->
        if (e.id != KeyEvent.KEY_PRESSED || !jDialog.isActive) return@KeyEventDispatcher false
        // A modifier alone waits for the key it goes with.
        if (e.keyCode in modifierKeys || e.keyCode == KeyEvent.VK_UNDEFINED) return@KeyEventDispatcher true
        val stroke = ShortcutStroke.of(e)
        val ok = when (mode) {
            InputMode.BOTH -> true
            // Accepts e.g. CTRL+S or Delete alone; a plain letter is rejected.
            InputMode.NORMAL_SHORTCUT -> stroke.modifiers != 0 || e.keyCode in plainKeys
            // Rejects any stroke with a modifier, e.g. CTRL+S.
            InputMode.SINGLE_KEY -> stroke.modifiers == 0
        }
        // Returning true consumes the press so no component acts on it; a key the mode rejects is
        // swallowed and the dialog stays open for another.
        if (ok) finish(stroke)
        true
    }

    init {
        val clearButton = CButton(Messages.translate("CORE-0005"))
        val cancelButton = CButton(Messages.translate("CUBI-1386"))
        // The buttons never take the focus, so they are used with the mouse and every key goes to
        // the dispatcher.
        clearButton.jButton.isFocusable = false
        cancelButton.jButton.isFocusable = false
        clearButton.setEnabled(!current.isEmpty())
        // Clear counts as accepted with an empty stroke, unlike Cancel.
        clearButton.addOnAction { finish(ShortcutStroke.EMPTY) }
        cancelButton.addOnAction { close() }
        val message = CLabel(Messages.translate("CORE-0007"))
        message.setBorder(CEmptyBorder(CInsets(20)))
        setContentPane(CBorderPane(message, bottom = CHBox(clearButton, cancelButton)))
        jDialog.defaultCloseOperation = javax.swing.WindowConstants.DISPOSE_ON_CLOSE
        // The dispatcher is removed here too, for when the close box disposes the dialog; removing
        // it a second time has no effect.
        jDialog.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: WindowEvent) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispatcher)
            }
        })
        // Active from construction; the isActive check keeps it from taking keys before the dialog
        // shows or while another window is active.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispatcher)
        pack()
    }

    private fun finish(stroke: ShortcutStroke) {
        result = stroke
        accepted = true
        close()
    }

    private fun close() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispatcher)
        jDialog.dispose()
    }

    /** Whether a key (or Clear) was chosen. */
    fun isAccepted(): Boolean = accepted

    /** The chosen stroke; the current one when nothing was chosen. */
    fun getResult(): ShortcutStroke = result
}
