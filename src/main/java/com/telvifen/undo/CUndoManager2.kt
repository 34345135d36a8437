/*
 * Presents an undo manager's history as a list for the inspector tree and appends Undo and Redo
 * items to its context menu. Each item acts on the manager and then updates the tree node it was
 * created for.
 */
package com.telvifen.undo

import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu

class CUndoManager2(private val manager: CUndoManager, syncTarget: String)
    : ListTreeAccess(manager, syncTarget) {

    override fun getChildren(selector: TreeSelector): List<Any> {
        val nowPos = this.manager.currentPos
        val totalCount = this.manager.editCount
        // リストを逆順にしてから返す
        return this.manager.undoList.reversed().mapIndexed { i, elem ->
            val gap = if (nowPos == totalCount - i - 1) "   /__" else ""
            Pair(elem?.undoName + gap, elem)
        }
    }

    override fun canShowMenu(menu: ContextMenu, selector: TreeSelector): Boolean {
        // The base class's menu items stay. Undo and Redo are appended, each enabled according to
        // the manager's state at the time the menu is built.
        val result = super.canShowMenu(menu, selector)

        val undoMenuItem = CMenuItem("Undo")
        undoMenuItem.setEnabled(this.manager.canUndo())
        undoMenuItem.addOnAction(UndoMenuAction(this.manager, selector))
        menu.addMenuItem(undoMenuItem)

        val redoMenuItem = CMenuItem("Redo")
        redoMenuItem.setEnabled(this.manager.canRedo())
        redoMenuItem.addOnAction(RedoMenuAction(this.manager, selector))
        menu.addMenuItem(redoMenuItem)

        return result
    }

}
