/*
 * Wires drag and drop into the viewer tree by registering a drop target handler and a drag source
 * handler on the panel's tree. When items are dropped on a node, the node's item receives them
 * through its treeAccess if it is ICTreeAccessible. The panel is then refreshed later on the UI
 * thread and the dropped items are reselected. Drops onto the tree carry the raw transfer as a
 * SelectedFileProvider instead of tree items. Every path needs a target item with a non-null
 * value, or the drop is refused.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.tree

import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.SelectedFileProvider
import com.telvifen.inspector.inspectorTree.TreeNodeList
import com.telvifen.inspector.inspectorTree.TreeNodeValue
import com.telvifen.inspector.inspectorTree.TreeNodeValues
import com.telvifen.ui.tree.CTree
import com.telvifen.ui.tree.DropAction
import com.telvifen.ui.tree.TreeItem
import com.telvifen.ui.tree.a.DragSourceHandler
import com.telvifen.ui.tree.a.DropTargetHandler
import com.telvifen.ui.tree.a.TransferInfo
import com.telvifen.util.UiThreads
import com.telvifen.util.log.AppLogger

class TreeDragDropController(val treePanel: ViewerTreePanel) {
    /**
     * Registration happens during construction, so both handlers are active as soon as the
     * controller exists.
     */
    init {
        treePanel.tree().dragAndDrop.addDropTargetHandler(TreeDropHandler())
        treePanel.tree().dragAndDrop.addDragSourceHandler(TreeDragListener())
    }

    inner class TreeDragListener : DragSourceHandler<TreeNodeValue>(treePanel.tree()) {
        /**
         * Nothing runs on the source side after an export; all work on moved items happens in the
         * drop handler.
         */
        override fun exportDone(
            tree: CTree<TreeNodeValue>,
            list: List<TreeItem<TreeNodeValue>>,
            dropAction: DropAction
        ) {
        }
    }

    inner class TreeDropHandler : DropTargetHandler<TreeNodeValue>(treePanel.tree()) {
        override fun dropItems(
            list: List<TreeItem<*>>,
            transferInfo: TransferInfo<TreeNodeValue>
        ): Boolean {
            // The filter removes items whose value is null or not a TreeNodeValue, which is what
            // makes the unchecked cast hold.
            @Suppress("UNCHECKED_CAST")
            val filtered = list.filter { it.value is TreeNodeValue } as List<TreeItem<TreeNodeValue>>
            val dropTarget = transferInfo.dropLocation.targetItem
            // If there is no target item, or the target has a null value, the method returns false
            // and the drop is refused.
            if (dropTarget != null) {
                val nodeValue = dropTarget.value
                if (nodeValue != null) {
                    val item = nodeValue.item
                    AppLogger.info("dropTo.item : $item")
                    // The result of onDropItems does not change the return value; once the target
                    // has a value, the method returns true.
                    val handled = if (item is ICTreeAccessible) item.treeAccess.onDropItems(TreeNodeValues(filtered, transferInfo)) else false
                    // The refresh is queued so it runs after this drop callback returns; the
                    // dropped items are then selected again and the first is scrolled into view.
                    UiThreads.invokeLater {
                        treePanel.refresh()
                        treePanel.tree().clearSelection()
                        for (treeItem in filtered) {
                            AppLogger.info("selected : $treeItem")
                            treePanel.tree().addSelected(treeItem)
                        }
                        treePanel.tree().scrollTo(filtered.first())
                    }
                    return true
                }
            }
            return false
        }

        override fun canDropItems(
            list: List<TreeItem<*>>,
            transferInfo: TransferInfo<TreeNodeValue>
        ): Boolean {
            val filtered = list.filter { it.value is TreeNodeValue }
            val dropTarget = transferInfo.dropLocation.targetItem
            if (dropTarget != null) {
                val nodeValue = dropTarget.value
                if (nodeValue != null) {
                    val item = nodeValue.item
                    @Suppress("UNCHECKED_CAST")
                    return if (item is ICTreeAccessible) item.treeAccess.onKeyPressed(TreeNodeList(filtered as List<TreeItem<TreeNodeValue>>, transferInfo)) else false
                }
            }
            return false
        }

        /**
         * Every transfer over the tree is accepted here, so dropOnTree must make the real
         * decision.
         */
        override fun canDropOnTree(transferInfo: TransferInfo<TreeNodeValue>): Boolean = true

        override fun dropOnTree(transferInfo: TransferInfo<TreeNodeValue>): Boolean {
            val dropTarget = transferInfo.dropLocation.targetItem
            if (dropTarget != null) {
                val nodeValue = dropTarget.value
                if (nodeValue != null) {
                    val item = nodeValue.item
                    AppLogger.info("dropTo.item : $item")
                    // The transfer is wrapped in a SelectedFileProvider rather than a list of tree
                    // items.
                    val handled = if (item is ICTreeAccessible) item.treeAccess.onDragEvent(SelectedFileProvider(transferInfo)) else false
                    UiThreads.invokeLater {
                        treePanel.refresh()
                        // Only the selection is cleared here, because this transfer carries no
                        // tree items to select again.
                        treePanel.tree().clearSelection()
                    }
                    return true
                }
            }
            return false
        }
    }
}
