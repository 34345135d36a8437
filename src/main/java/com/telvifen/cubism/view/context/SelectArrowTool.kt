/*
 * Menu callback that switches completePack's active tool group to the arrow tool and then hides
 * the context menu's popup. The event argument is not used.
 */
package com.telvifen.cubism.view.context

import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolGroup_Arrow
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.ContextMenu

internal class SelectArrowTool(
    private val menu: ModelingContextMenu,
    private val contextMenu: ContextMenu
) : (ActionEventWrapper) -> Unit {
    private fun selectArrowTool(event: ActionEventWrapper) {
        menu.completePack.toolGroup = ToolGroup_Arrow
        contextMenu.popup.isVisible = false
    }

    override fun invoke(event: ActionEventWrapper) {
        selectArrowTool(event)
    }
}
