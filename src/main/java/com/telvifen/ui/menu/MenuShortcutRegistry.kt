/*
 * Maps key codes to menu items and clicks the first enabled item when its key is released alone.
 * One listener, registered globally on first use, handles this. ShortcutBinding appends an item to
 * its key's list. ShortcutKeyListener records the source, time and modifiers on press and checks
 * them on release. An item whose action command is CMD_PLAY_STOP fires on press instead, and the
 * following release skips it once. While enabled is false, neither path fires.
 */
package com.telvifen.ui.menu

import com.telvifen.type.CArrayList
import com.telvifen.util.GuiUtils
import com.telvifen.util.log.AppLogger
import java.awt.Component
import java.awt.event.KeyEvent
import java.awt.event.KeyListener

/**
 * 메뉴 항목의 키보드 단축키를 관리하는 레지스트리.
 * 전역 키 리스너를 등록하여 단축키 이벤트를 처리합니다.
 */
object MenuShortcutRegistry {

	val bindings: HashMap<Int, ArrayList<CMenuItem>> = HashMap()
		get() {
			keyListener // 접근 시 전역 키 리스너가 등록되도록 보장
			return field
		}
	val keyListener: ShortcutKeyListener by lazy {
		ShortcutKeyListener().also {
			GuiUtils.addGlobalKeyListener(it)
		}
	}
	var enabled = true;

	/**
	 * 메뉴 항목에 키 바인딩을 등록합니다.
	 */
	class ShortcutBinding(val menuItem: CMenuItem, keyCode: Int) {
		private val keyCode: Int;

		init {
			this.keyCode = keyCode;
			// Several items may share a key. The list keeps insertion order, and the first enabled
			// one wins on release.
			val list = bindings.getOrPut(keyCode) { CArrayList() }
			list.add(menuItem)
		}

		/**
		 * 등록된 키 바인딩을 해제합니다.
		 */
		fun unregister() {
			bindings.get(keyCode)?.removeIf { it == menuItem };
		}
	}

	class ShortcutKeyListener : KeyListener {
		private var lasttime = 0L;
			private var state = true;
			private var modifier = 0;
			private var item: Any? = null;
			private var cancel = false;
//		state: キーが離されるまで、同じソースからの連続した押下（キーリピート）を無視する


		override fun keyTyped(e: KeyEvent) {
		}

		override fun keyPressed(e: KeyEvent) {
			// A repeated press from the same source before a release returns here, so auto-repeat
			// does not fire again. A press from a different source always passes.
			if (item != e.source || state) state = false; else return;
			cancel = false
			lasttime = System.currentTimeMillis();
			item = e.source;
			modifier = e.modifiers;

			if (enabled == false) return

			// Takes the first bound item even if it is disabled, unlike keyReleased.
			val menuItem = MenuShortcutRegistry.bindings[e.keyCode]?.firstOrNull()
			if (menuItem != null && menuItem.actionCommand == "CMD_PLAY_STOP" && isTriggerAllowed(e, menuItem)) {
				// cancel tells keyReleased that this press has already clicked the item.
				cancel = true;
				menuItem.doClick()
			}
		}

		override fun keyReleased(e: KeyEvent) {
			state = true
			if (enabled == false) return
			MenuShortcutRegistry.bindings[e.keyCode]?.let { menuItems ->
				val enabledItems = menuItems.filter { cmd -> cmd.isEnabled };
				if (enabledItems.distinctBy { it.jMenuItem.actionCommand }.size >= 2) AppLogger.warn("multiple shortcut [${KeyEvent.getKeyText(e.keyCode)}]: ${enabledItems.joinToString { cmd -> cmd.text }}");

				// If lastInputTime is later than the press time, other input happened while the
				// key was held. The release then logs and clicks nothing.
				enabledItems.firstOrNull()?.let { item ->

					if (lasttime < GuiUtils.lastInputTime) AppLogger.info("skipped single key shortcut event ( replaced by key+drag ) ") else if (isTriggerAllowed(e, item)) {
						// CMD_PLAY_STOP の場合は押下時に実行済みなのでここではクリックしない
						if (item.actionCommand == "CMD_PLAY_STOP" && cancel) {
							cancel = false
						} else item.doClick()
					}
				}
			}
		}

		/* jp : 単独キー入力でショートカットが起動されたとき、それが適切かを判断する。
		*/

		fun isTriggerAllowed(e: KeyEvent, cmd: CMenuItem): Boolean {
			// Rejects the shortcut when the source's window differs from the item's window, or
			// when a modifier was recorded at press or is held at release. If the source has no
			// window, the source itself is compared.
			if (GuiUtils.getKeyboardState() != 0) return false; 	//誤爆防止
			val componentFor = GuiUtils.getWindowForComponent(e.source as? Component).takeIf { it != null } ?: e.source
			if (componentFor != GuiUtils.getWindowForComponent(cmd.jMenuItem)) return false; //異なる別ウィンドウ
			if (hasModifierKey(modifier)) return false //押下時にすでにmodifiers keyが押されていたので無視
			if (e.isShiftDown || e.isControlDown || e.isAltDown || e.isMetaDown) return false

			return true;
		}


		fun hasModifierKey(modifier: Int): Boolean {
			return (hasShiftMask(modifier) || hasControlMask(modifier) || hasAltMask(modifier) || hasMetaMask(modifier))
		}

		fun hasShiftMask(modifier: Int): Boolean {
			return ((modifier and GuiUtils.getCtrlMask()) !== 0)
		}

		fun hasControlMask(modifier: Int): Boolean {
			return ((modifier and GuiUtils.getMetaMask()) !== 0)
		}

		fun hasAltMask(modifier: Int): Boolean {
			return ((modifier and GuiUtils.getShiftMask()) !== 0)
		}

		fun hasMetaMask(modifier: Int): Boolean {
			return ((modifier and GuiUtils.getAltMask()) !== 0)
		}
	}

}
