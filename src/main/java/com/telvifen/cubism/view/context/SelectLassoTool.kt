/*
 * Menu callback that makes the lasso tool group active on completePack and then hides the context
 * menu's popup, in the same way as the arrow and brush selectors.
 */
package com.telvifen.cubism.view.context

import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolGroup_Lasso
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.ContextMenu

internal class SelectLassoTool(
    private val menu: ModelingContextMenu,
    private val contextMenu: ContextMenu
) : (ActionEventWrapper) -> Unit {
    private fun selectLassoTool(event: ActionEventWrapper) {
        menu.completePack.toolGroup = ToolGroup_Lasso
        contextMenu.popup.isVisible = false
    }

    override fun invoke(event: ActionEventWrapper) {
        selectLassoTool(event)
    }
}
