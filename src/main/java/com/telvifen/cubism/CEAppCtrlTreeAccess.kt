/*
 * Presents a CEAppCtrl in the inspector tree as a list node. Whatever the selector, its children
 * are the controller's main frame controller, complete pack and update manager, plus
 * FileInstanceRegistry. The context menu also gets an item that runs the update manager's update.
 */
package com.telvifen.cubism

import app.text.Messages
import com.telvifen.cubism.doc.files.FileInstanceRegistry
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu

class CEAppCtrlTreeAccess(private val ctrl: CEAppCtrl) : ListTreeAccess(ctrl, "CEAppCtrl") {
    override fun getChildren(selector: TreeSelector): List<*> {
        return listOf(ctrl.mainFrameCtrl, ctrl.completePack, ctrl.updateManager, FileInstanceRegistry)
    }

    override fun canShowMenu(menu: ContextMenu, selector: TreeSelector): Boolean {
        val result = super.canShowMenu(menu, selector)
        menu.addMenuItem(CMenuItem(Messages.translate("CUB3-0026")).apply { addOnAction { ctrl.updateManager.update() } })
        return result
    }
}
