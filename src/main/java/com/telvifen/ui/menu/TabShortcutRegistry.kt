/*
 * Clicks menu items bound to Tab combined with modifiers. The first binding adds one global
 * listener. The listener notes the press source, time and modifiers. On Tab release it looks up
 * items by the event's modifiers value and clicks the first enabled one. Unlike
 * MenuShortcutRegistry, a trigger needs a modifier recorded at press and one held at release.
 */
package com.telvifen.ui.menu

import com.telvifen.util.GuiUtils
import com.telvifen.util.log.AppLogger
import java.awt.event.KeyEvent
import java.awt.event.KeyListener

/**
 * Tab キー修飾キー組み合わせによるショートカットを管理するレジストリ。
 * Shift+Tab、Ctrl+Tab などの組み合わせ時に項目を検索します。
 */
object TabShortcutRegistry {

	private val bindings: HashMap<Int, ArrayList<CMenuItem>> = HashMap()
	private var enabled: Boolean = false;

	/**
	 * Tab キー修飾キー組み合わせの単一バインディング。
	 */
	class TabShortcutBinding(private val menuItem: CMenuItem, keyCode: Int) {
		private val keyCode: Int;

		init {
			// Here enabled only marks that the listener is installed, so it is added once.
			if (!enabled) {
				GuiUtils.addGlobalKeyListener(TabKeyListener()); enabled = true;
			}

			this.keyCode = keyCode;
			val list = bindings.getOrPut(keyCode) { ArrayList<CMenuItem>() }
			list.add(menuItem)
		}

		fun unregister() {
			bindings.get(keyCode)?.removeIf { it == menuItem };
		}
	}


	private class TabKeyListener : KeyListener {
		private var lasttime = 0L;
		private var state = true;
		private var item = null as Any?;
		private var modifiers = 0

		override fun keyTyped(e: KeyEvent) {
		}

		override fun keyPressed(e: KeyEvent) {
			// A repeated press from the same source is ignored until a release resets state.
			if (item != e.source || state) state = false; else return;
			lasttime = System.currentTimeMillis();
			item = e.source
			modifiers = e.modifiers
		}

		override fun keyReleased(e: KeyEvent) {
			state = true

			if (e.keyCode != KeyEvent.VK_TAB) return;
			// The lookup key is e.modifiers, so a binding's keyCode argument is matched against
			// the release event's modifier bits.
			bindings[e.modifiers]?.let { items ->
				if (items.filter { it.isEnabled }.size >= 2) AppLogger.warn("shortcuts are duplicated [${KeyEvent.getKeyModifiersText(e.modifiers)} + Tab]: ${items.filter { it.isEnabled }.joinToString { cmd -> cmd.text }}");

				// The item is skipped when other input arrived after the press time.
				items.filter { it.isEnabled }.firstOrNull()?.let { item ->

					if (lasttime < GuiUtils.lastInputTime) AppLogger.debug("skipped single key shortcut event ( replaced by key+drag )"); else if (isTriggerAllowed(e, item)) item.doClick();
				}
			}
		}

		/**
		 * The item must be visible, a modifier must have been recorded at press, and shift,
		 * control, alt or meta must still be down at release.
		 */
		private fun isTriggerAllowed(e: KeyEvent, cmd: CMenuItem): Boolean {
			if (GuiUtils.getKeyboardState() != 0) return false; 	//誤爆防止
			if (!GuiUtils.isComponentVisible(cmd.jMenuItem)) return false;
			if (!hasModifierKey(modifiers)) return false
			if (e.isShiftDown || e.isControlDown || e.isAltDown || e.isMetaDown) return true

			return false;
		}

		private fun hasModifierKey(modifiers: Int): Boolean {
			val hasShiftMask = (modifiers and GuiUtils.getCtrlMask()) !== 0
			val hasControlMask = (modifiers and GuiUtils.getMetaMask()) !== 0
			val hasAltMask = (modifiers and GuiUtils.getShiftMask()) !== 0
			val hasMetaMask = (modifiers and GuiUtils.getAltMask()) !== 0

			return (hasShiftMask || hasControlMask || hasAltMask || hasMetaMask)
		}
	}
}
