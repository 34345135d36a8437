/*
 * Extension functions that pull dragged or dropped payloads (file lists, plain text, tree items)
 * out of AWT drag-and-drop events and Swing TransferSupport. Each first checks that the event
 * offers the wanted DataFlavor and returns null otherwise. The drop-event versions call acceptDrop
 * with a copy action before reading, because a DropTargetDropEvent must be accepted before its
 * data is read. The top-level wrappers at the end expose the same calls to Java under plain static
 * names.
 */
package com.telvifen.ui.event.filedrop

import com.telvifen.inspector.inspectorTree.InspectorTreeItem
import com.telvifen.ui.tree.TreeFlavors
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTargetDragEvent
import java.awt.dnd.DropTargetDropEvent
import java.io.File
import javax.swing.TransferHandler
import javax.swing.tree.DefaultMutableTreeNode

fun DropTargetDragEvent.dragFiles(): List<File>? {
    val dataFlavor = DataFlavor.javaFileListFlavor

    if (this.isDataFlavorSupported(dataFlavor)) {
        // The cast is unchecked, so element types are not verified, and any exception from
        // getTransferData propagates to the caller.
        return this.transferable.getTransferData(dataFlavor) as List<File>?
    }

    return null
}

fun TransferHandler.TransferSupport.transferFiles(): List<File>? {
    val dataFlavor = DataFlavor.javaFileListFlavor
    val transferable: Transferable = this.transferable

    if (transferable.isDataFlavorSupported(dataFlavor)) {
        return transferable.getTransferData(dataFlavor) as List<File>?
    }

    return null
}

fun DropTargetDropEvent.dropTreeNodes(): List<Any>? {
    val dataFlavor = TreeFlavors.treeItemFlavor

    if (isDataFlavorSupported(dataFlavor)) {
        acceptDrop(DnDConstants.ACTION_COPY)//引数はcopy or move どちらでもよいのか
        val transferable = transferable
        // A node is kept only when its userObject is a TreeItem with a non-null value; an
        // InspectorTreeItem value is replaced by its item, and any other value is returned as is.
        val array = transferable.getTransferData(dataFlavor) as Array<DefaultMutableTreeNode>?
        return array?.mapNotNull {
            (it.userObject as? com.telvifen.ui.tree.TreeItem<*>)?.value.let {
                (it as? InspectorTreeItem)?.item ?: it
            }
        }
    } else {
        // Without the tree flavor, this function leaves the drop neither accepted nor rejected.
        return null
    }
}

fun DropTargetDropEvent.dropText(): String? {
    val dataFlavor = DataFlavor.stringFlavor

    if (this.isDataFlavorSupported(dataFlavor)) {
        acceptDrop(DnDConstants.ACTION_COPY)//引数はcopy or move どちらでもよいのか

        return this.transferable.getTransferData(dataFlavor) as String?
    }

    return null
}

fun DropTargetDropEvent.dropFiles(): List<File>? {
    val dataFlavor = DataFlavor.javaFileListFlavor

    if (this.isDataFlavorSupported(dataFlavor)) {
        acceptDrop(DnDConstants.ACTION_COPY)//引数はcopy or move どちらでもよいのか

        return this.transferable.getTransferData(dataFlavor) as List<File>?
    }

    return null
}

/** The files dragged in [event] ([dragFiles]). */
@JvmName("dragFilesOf")
fun dragFiles(event: DropTargetDragEvent): List<File>? = event.dragFiles()

/** The files dropped in [event] ([dropFiles]). */
@JvmName("dropFilesOf")
fun dropFiles(event: DropTargetDropEvent): List<File>? = event.dropFiles()

/** The tree items dropped in [event] ([dropTreeNodes]). */
@JvmName("dropTreeNodesOf")
fun dropTreeNodes(event: DropTargetDropEvent): List<Any>? = event.dropTreeNodes()

/** The files dropped ([dropFiles]); reading it accepts the drop when it carries files. */
val DropTargetDropEvent.dropFiles: List<File>?
    get() = dropFiles()
