/*
 * Adapts Swing's TransferHandler to the tree's optional drag and drop handlers, passing them the
 * owning CTree instead of the Swing component. Drag-side calls go to dragHandler and drop-side
 * calls go to dropHandler. Every override catches any Throwable, prints it, and answers no
 * actions, no data or a refused drop, so a handler exception does not reach Swing.
 */
package com.telvifen.ui.tree.impl

import com.telvifen.serialize.DontObfuscate
import com.telvifen.ui.tree.CTree
import com.telvifen.ui.tree.DropAction
import com.telvifen.ui.tree.TreeFlavors
import com.telvifen.ui.tree.TreeItem
import com.telvifen.ui.tree.a.DragSourceHandler
import com.telvifen.ui.tree.a.DropTargetHandler
import com.telvifen.ui.tree.a.TransferInfo

import java.awt.datatransfer.Transferable

import javax.swing.JComponent
import javax.swing.TransferHandler
import javax.swing.tree.DefaultMutableTreeNode

@DontObfuscate
class DnDTransferHandler<T>(val cTree: CTree<T>) : TransferHandler() {
    var dragHandler: DragSourceHandler<T>? = null
    var dropHandler: DropTargetHandler<T>? = null

    @JvmName("setDragHandlerValue")
    fun setDragHandler(handler: DragSourceHandler<T>?) {
        dragHandler = handler
    }

    @JvmName("setDropHandlerValue")
    fun setDropHandler(handler: DropTargetHandler<T>?) {
        dropHandler = handler
    }

    /**
     * No handler and a throwing handler both give no actions, since NONE is 0.
     */
    override fun getSourceActions(c: JComponent): Int = try {
        dragHandler?.getSourceActions(cTree)?.javaValue ?: 0
    } catch (e: Throwable) {
        e.printStackTrace()
        NONE
    }

    override fun createTransferable(c: JComponent): Transferable? = try {
        dragHandler?.createTransferable(cTree)
    } catch (e: Throwable) {
        e.printStackTrace()
        null
    }

    /**
     * Reads the dragged nodes back out of the transferable, wraps each as a TreeItem, and reports
     * them with the Swing action mapped to a DropAction; nothing is reported if the data cannot be
     * read.
     */
    override fun exportDone(source: JComponent, data: Transferable?, action: Int) {
        try {
            if (dragHandler == null) return
            if (data == null) return
            data.getNodes()?.map { TreeItem.fromNode<T>(it) }?.let {
                dragHandler?.exportDone(cTree, it, DropAction.fromJavaValue(action))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun canImport(support: TransferSupport): Boolean = try {
        dropHandler?.isValidDrop(TransferInfo(support)) == true
    } catch (e: Throwable) {
        e.printStackTrace()
        false
    }

    override fun importData(support: TransferSupport): Boolean = try {
        // Only real drops are imported, so clipboard pastes are refused even when a drop handler
        // is set.
        dropHandler != null && support.isDrop && dropHandler?.drop(TransferInfo(support)) == true
    } catch (e: Throwable) {
        e.printStackTrace()
        false
    }

    /**
     * Expects the treeItemFlavor payload to be an array of DefaultMutableTreeNode, the shape
     * TreeSelections.createDataHandler builds; any exception, including a payload of another type,
     * yields null.
     */
    @Suppress("UNCHECKED_CAST")
    private fun Transferable.getNodes(): Array<DefaultMutableTreeNode>? {
        try {
            return getTransferData(TreeFlavors.treeItemFlavor) as Array<DefaultMutableTreeNode>
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
}
