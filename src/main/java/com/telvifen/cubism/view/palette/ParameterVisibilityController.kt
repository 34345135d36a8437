/*
 * Toggles the visible or locked flag of parameter-controllable sources from clicks in a tree
 * table. With Ctrl held, applyClickInfo hands off to applyToggleToRows, which applies the change
 * to every child of the clicked row's parent; without Ctrl, only the clicked row changes. Both
 * paths write the negation of the state captured at click time to the model object and to the tree
 * node's cached value.
 */
package com.telvifen.cubism.view.palette

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.ui.treeTable.TreeTableNode
import javax.swing.JTree

object ParameterVisibilityController {
    /**
     * 引数の位置にあるRowの親・兄弟のTreeTableNodeを取得
     */
    private fun getParentChildItemsForRow(tree: JTree, row: Int): List<TreeTableNode> {
        // 親の子を取得
        return tree.getPathForRow(row)?.run {
            // The result is empty when the row has no path, when the path has no parent (a root
            // row), or when the parent is not a TreeTableNode, so a Ctrl-click on such a row
            // changes nothing.
            parentPath?.lastPathComponent
        }?.let {
            it as? TreeTableNode
        }?.childNodes() ?: listOf()
    }

    /**
     * ACParameterControllableSourceを受け取ってその子リストを取得
     */
    fun getChildSources(source: ACParameterControllableSource): List<ACParameterControllableSource> =
            source.parent?.children ?: listOf()

    /**
     * clickした場所の親・兄弟について適切な処理を実行(Visible/Lock)
     */
    fun applyToggleToRows(tree: JTree, state: ObjectStateFactory.ObjectStateWithClickInfo) {
        getParentChildItemsForRow(tree, state.clickedRow).forEach {
            val userObject = it.userObject
            if (userObject is ACParameterControllableSource) {
                when (state.columnType) {
                    ObjectStateFactory.TreeColumnType.VISIBLE -> {
                        // Every sibling gets the negation of the clicked row's state, not of its
                        // own: if the clicked row is visible and a sibling is hidden, both end up
                        // hidden.
                        userObject.isVisible = !state.isVisible
                        it.visibleValue = !state.isVisible
                    }
                    ObjectStateFactory.TreeColumnType.LOCK -> {
                        userObject.isLocked = !state.isLocked
                        it.lockedValue = !state.isLocked
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Applies a click on the visible or lock cell of a row ([state]): with Ctrl to the row and the
     * rows beside it ([applyToggleToRows]), else to the clicked row alone.
     */
    fun applyClickInfo(tree: JTree, state: ObjectStateFactory.ObjectStateWithClickInfo) {
        if (state.wasCtrlPressed) {
            applyToggleToRows(tree, state)
            return
        }
        // If there is no path or no matching node or source, the click is ignored.
        val node = tree.getPathForRow(state.clickedRow)?.lastPathComponent as? TreeTableNode ?: return
        val source = node.userObject as? ACParameterControllableSource ?: return
        when (state.columnType) {
            ObjectStateFactory.TreeColumnType.VISIBLE -> {
                source.isVisible = !state.isVisible
                node.visibleValue = !state.isVisible
            }
            ObjectStateFactory.TreeColumnType.LOCK -> {
                source.isLocked = !state.isLocked
                node.lockedValue = !state.isLocked
            }
            else -> {}
        }
    }
}
