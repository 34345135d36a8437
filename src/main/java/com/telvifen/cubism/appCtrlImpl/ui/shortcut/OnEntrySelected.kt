/*
 * Handles a picked command set by storing it, then applying it or clearing the active search, and
 * finally scrolling to the top and refreshing.
 */
package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.cubism.CommandSet
import com.telvifen.type.CPoint

class OnEntrySelected(private val window: ShortcutSettingDialog.ShortcutWindow) :
	(CommandSet?) -> Unit {
	override fun invoke(commandSet: CommandSet?) {
		// A null selection leaves the window untouched.
		if (commandSet == null) return
		window.setSelectedCommandSet(commandSet)
		if (window.getSearchTerms().isEmpty())
			window.applySelection()
		else
			window.clearFilter()
		window.updateExpandToggle()
		window.getScrollPane().viewport.viewPosition = CPoint(0, 0)
		window.onScrollChanged()
		window.refreshView()
	}
}
