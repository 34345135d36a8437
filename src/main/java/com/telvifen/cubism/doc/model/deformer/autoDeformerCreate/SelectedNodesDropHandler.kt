/*
 * Handles a drop on the auto-deformer tree by moving the preview dialog's selected nodes under the
 * node at the drop point. All the moves go into one GroupUndo, which gets a refresh listener and
 * is registered with the dialog's undo manager, so one undo reverts the whole drop. invoke lets
 * the handler be passed as a plain function.
 */
package com.telvifen.cubism.doc.model.deformer.autoDeformerCreate

import com.telvifen.undo.GroupUndo

import javax.swing.TransferHandler
import javax.swing.tree.DefaultMutableTreeNode

internal class SelectedNodesDropHandler(
        private val source: AutoDeformerTreeView,
        private val dnode: AutoDeformerNode,
        private val target: AutoDeformerPreviewDialog
) : (TransferHandler.TransferSupport) -> Unit {

    /**
     * ドロップ位置のノードへ選択中のノードを移動する
     */
    fun handleDrop(support: TransferHandler.TransferSupport) {
        // With no drop point or no tree row under it, the drop ends without change.
        val point = support.dropLocation?.dropPoint ?: return
        val path = source.tree.jTree.getPathForLocation(
                point.x, point.y) ?: return
        (path.lastPathComponent as? DefaultMutableTreeNode)?.userObject.let { node ->
            var targetParent = node as? AutoDeformerNode ?: return@handleDrop
            // Dropping onto a deformer node targets its parent instead, or dnode when it has none.
            if (targetParent.data is DeformerNodeData)
                targetParent = targetParent.parentNode ?: dnode
            val gud = GroupUndo("AutoDeformerPreviewDialog DragAndDrop")
            // The same list goes to the refresher, so it sees exactly the nodes that were moved.
            val temp = target.selectedNodes
            temp.forEach { gud += it.handler.moveNode(targetParent) }
            gud.doUpdate_and_addUndoRedoListener(UndoRedoRefresher(target, temp))
            target.undoManager.addUndo(gud)
        }
    }

    override fun invoke(support: TransferHandler.TransferSupport) {
        handleDrop(support)
    }

}
