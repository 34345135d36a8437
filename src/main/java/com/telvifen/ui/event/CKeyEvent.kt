/*
 * Key-event form of CInputEvent that also keeps the key as a CKeyCode along with its character,
 * and formats shortcut text; the companion decides whether a component should react to an input
 * event.
 */
package com.telvifen.ui.event

import com.telvifen.flags.ReentrancyGuard
import com.telvifen.ui.CWidget
import com.telvifen.ui.WidgetLookup
import com.telvifen.util.GuiUtils
import java.awt.Component
import java.awt.KeyboardFocusManager
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.JRootPane
import javax.swing.text.JTextComponent

class CKeyEvent(e: KeyEvent) : CInputEvent(e) {
	/**
	 * An AWT key code that CKeyCode cannot map makes construction throw, with the event's text as
	 * the message.
	 */
	val keyCode: CKeyCode =
		CKeyCode.keyCodeToCKeyCode(e.keyCode) ?: throw IllegalStateException(e.toString())

	/** [keyCode] in call form */
	fun keyCode(): CKeyCode = keyCode

	private val keyLocation: Int = e.keyLocation

	private val keyChar: Char = e.keyChar

	val keyEvent: KeyEvent?
		get() = inputEvent as KeyEvent

	companion object {
		private const val SHORTCUT_MODIFIERS = InputEvent.CTRL_DOWN_MASK or InputEvent.META_DOWN_MASK or
			InputEvent.ALT_DOWN_MASK or InputEvent.SHIFT_DOWN_MASK

		fun isEventForWidget(w: CWidget, event: InputEvent): Boolean =
			isEventForComponent(w.getJComponent(), event)

		// Decides whether the given component should handle the event
		fun isEventForComponent(c: Component, event: InputEvent): Boolean {
			// A JRootPane source with no owning widget runs ReentrancyGuard.check() and is
			// answered by c's visibility alone; otherwise a text component must own focus, and any
			// other component needs the app inactive and c visible.
			val component = (event.source as? Component)
			val widget = (event.source as? Component)?.let { WidgetLookup.findOwner(it) }
			if (component is JRootPane && widget == null) {
				ReentrancyGuard.check()
				return GuiUtils.isComponentVisible(c)
			}
			if (c is JTextComponent) return KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.getFocusOwner() == c
			return !GuiUtils.isAppActive() && GuiUtils.isComponentVisible(c)
		}
	}

	/** The key with its modifiers in the words shortcuts are shown to the user in ("Ctrl+Z"). */
	val shortcutString: String
		get() {
			val e = keyEvent!!
			// Masking drops mouse-button bits, so Ctrl+Z pressed with a button held still gives
			// "Ctrl+Z"; with no modifiers only the key text remains.
			val mods = KeyEvent.getModifiersExText(e.modifiersEx and SHORTCUT_MODIFIERS)
			return if (mods.isEmpty()) KeyEvent.getKeyText(e.keyCode) else mods + "+" + KeyEvent.getKeyText(e.keyCode)
		}

	override fun toString(): String = "CKeyEvent( $eventType / ${toModifierString(modifiers)}${keyCode} / '${keyChar}' )"
}
