/*
 * Menu callback that sets completePack.toolGroup to the brush selection tool group and then closes
 * the popup of the context menu passed in. The event is not consulted.
 */
package com.telvifen.cubism.view.context

import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolGroup_BrushSelection
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.ContextMenu

internal class SelectBrushSelectionTool(
    private val menu: ModelingContextMenu,
    private val contextMenu: ContextMenu
) : (ActionEventWrapper) -> Unit {
    private fun selectBrushSelectionTool(event: ActionEventWrapper) {
        menu.completePack.toolGroup = ToolGroup_BrushSelection
        contextMenu.popup.isVisible = false
    }

    override fun invoke(event: ActionEventWrapper) {
        selectBrushSelectionTool(event)
    }
}
