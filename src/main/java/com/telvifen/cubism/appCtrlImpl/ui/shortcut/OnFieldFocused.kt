/*
 * Re-applies the filter when the search text has non-whitespace content, then returns keyboard
 * focus to the search field.
 */
package com.telvifen.cubism.appCtrlImpl.ui.shortcut

class OnFieldFocused(
	private val window: ShortcutSettingDialog.ShortcutWindow,
) : (ShortcutSettingDialog.SearchOptions.SearchField?) -> Unit {
	override fun invoke(field: ShortcutSettingDialog.SearchOptions.SearchField?) {
		if (window.getSearchField().text.isNotBlank())
			window.applyFilter()
		window.getSearchField().requestFocus()
	}
}
