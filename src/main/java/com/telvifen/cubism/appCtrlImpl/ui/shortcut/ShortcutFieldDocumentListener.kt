/*
 * Re-filters the shortcut list as the search field's document changes, gating insertions on IME
 * composition state and removals on a suppress flag the window keeps.
 */
package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * 検索フィールドのテキスト変更イベントリスナー。
 *
 * IMEの変換が有効な間（JTextFieldのinputContextが isCompositionEnabled() を返す場合）は、
 * 同期中の場合にのみフィルタを適用する。
 */
class ShortcutFieldDocumentListener(
	private val window: ShortcutSettingDialog.ShortcutWindow,
) : DocumentListener {
	override fun insertUpdate(e: DocumentEvent?) {
		val inputContext = window.getSearchField().jTextField.inputContext
		// With no input context, or with composition disabled, typed text is final, so the
		// suppress flag is cleared before filtering.
		if (inputContext == null || !inputContext.isCompositionEnabled) {
			window.setSuppressFieldSync(false)
			window.applyFilter()
		} else if (window.isFieldSyncing()) {
			window.applyFilter()
		}
	}

	override fun removeUpdate(e: DocumentEvent?) {
		if (!window.isSuppressFieldSync())
			window.applyFilter()
	}

	/**
	 * Swing reports only attribute changes here, which carry no text edits, so nothing is
	 * filtered.
	 */
	override fun changedUpdate(e: DocumentEvent?) {
	}
}
