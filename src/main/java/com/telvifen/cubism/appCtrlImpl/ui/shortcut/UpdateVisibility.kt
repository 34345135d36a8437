/*
 * On each paint callback, shows the clear-search button only while the search field holds
 * non-whitespace text.
 */
package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.ui.CPainter

class UpdateVisibility(private val window: ShortcutSettingDialog.ShortcutWindow) :
	(CPainter) -> Unit {
	override fun invoke(painter: CPainter) {
		window.getClearSearchButton().isVisible =
			window.getSearchField().text.isNotBlank()
	}
}
