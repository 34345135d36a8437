/*
 * Calls the window's editEntry with the binding, the row and the row's selected slot; invoke only
 * delegates to applySelectedMode.
 */
package com.telvifen.cubism.appCtrlImpl.ui.shortcut

/**
 * 行で選択中のスロット（1 または 2）に対してキー編集を行うアクション。
 */
class SelectModeAction(
	private val item: ShortcutSettingDialog.ShortcutWindow.BindingRow,
	private val panel: ShortcutSettingDialog.ShortcutWindow,
	private val context: ShortcutConfig.Binding,
) : () -> Unit {
	override fun invoke() {
		applySelectedMode()
	}

	fun applySelectedMode() {
		when (item.selectedSlot) {
			1 -> panel.editEntry(context, item, 1)
			2 -> panel.editEntry(context, item, 2)
			else -> {}
		}
	}
}
