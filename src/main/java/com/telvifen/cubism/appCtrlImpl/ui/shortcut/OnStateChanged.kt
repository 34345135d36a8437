/*
 * Runs on every paint callback, so the restore-defaults button's enabled state follows
 * ShortcutSettingDialog.isDirty for the owning dialog.
 */
package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.ui.CPainter

/**
 * 変更があった場合にのみ既定に戻すボタンを有効化するリスナー。
 */
class OnStateChanged(
	private val window: ShortcutSettingDialog.ShortcutWindow,
	private val dialog: ShortcutSettingDialog,
) : (CPainter) -> Unit {
	override fun invoke(painter: CPainter) {
		window.getRestoreDefaultsButton().enabled =
			ShortcutSettingDialog.isDirty(dialog)
	}
}
