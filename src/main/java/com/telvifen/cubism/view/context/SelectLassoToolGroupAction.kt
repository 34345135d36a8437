/*
 * Makes the lasso tool group current on the owner's complete pack, then hides the given context
 * menu's popup so the menu closes after the choice.
 */
package com.telvifen.cubism.view.context

import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolGroup_Lasso
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.ContextMenu

internal class SelectLassoToolGroupAction(private val owner: ModelingContextMenu, private val contextMenu: ContextMenu) : (ActionEventWrapper) -> Unit {

    override fun invoke(it: ActionEventWrapper) {
        owner.completePack.toolGroup = ToolGroup_Lasso


        contextMenu.popup.isVisible = false
    }
}
