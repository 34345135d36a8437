package com.telvifen.cubism.doc.model.deformer.autoDeformerCreate

import app.text.Messages
import com.telvifen.type.CDrawableGuid
import com.telvifen.ui.window.ModalDialog
import com.telvifen.undo.CUndoManager
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import javax.swing.DropMode
import javax.swing.JComponent
import javax.swing.TransferHandler

/**
 * Preview of the deformers the auto-creation proposes: the user rearranges the tree (dragging the
 * selected art meshes onto a deformer, [SelectedNodesDropHandler]) before the deformers are
 * made; the moves have their own undo history. OK makes what the tree holds ([assignment]).
 */
class AutoDeformerPreviewDialog(val root: AutoDeformerNode) : ModalDialog(Messages.identity("Auto Deformer")) {
    /**
     * The tree view is built before init runs, which wires drag and drop onto it.
     */
    val treeView = AutoDeformerTreeView(root)

    /** ツリーの編集の Undo 履歴 */
    val undoManager = CUndoManager()

    /** 選択中のノード */
    val selectedNodes: List<AutoDeformerNode>
        get() = treeView.selectedNodes

    init {
        val drop = SelectedNodesDropHandler(treeView, root, this)
        treeView.tree.jTree.apply {
            dragEnabled = true
            // Drops land on a node, never between nodes.
            dropMode = DropMode.ON
            // the nodes moved are the selected ones, so the drag carries nothing of its own
            transferHandler = object : TransferHandler() {
                override fun getSourceActions(c: JComponent?): Int = MOVE
                // The drop handler reads the current selection, so the payload is an empty string.
                override fun createTransferable(c: JComponent?): Transferable = StringSelection("")
                // Only drag-and-drop is accepted; paste is refused.
                override fun canImport(support: TransferSupport): Boolean = support.isDrop
                override fun importData(support: TransferSupport): Boolean {
                    drop(support)
                    return true
                }
            }
        }
        treeView.reload()
        var row = 0
        // rowCount grows as rows expand, so it is read again each time, and nested rows are
        // expanded too.
        while (row < treeView.tree.jTree.rowCount) treeView.tree.jTree.expandRow(row++)
        setContent(treeView.tree)
        setSize(360, 480)
    }

    /** ツリーを描き直して [selection] を選択する */
    fun refresh(selection: List<AutoDeformerNode>) {
        treeView.reload()
        treeView.tree.selected = selection
    }

    /** The deformer each art mesh is put under, as the tree holds it (the art meshes under the root are left out). */
    fun assignment(): Map<CDrawableGuid, DeformerTarget> = root.allItems()
        .mapNotNull { it as? AutoDeformerNode }
        .mapNotNull { node ->
            val mesh = node.data as? DeformerNodeData ?: return@mapNotNull null
            // Only art meshes directly under a target node count. Deeper nodes and those under
            // NOTHING are left out.
            val target = (node.parentNode?.data as? DeformerTargetItem)?.target ?: return@mapNotNull null
            (mesh.guid to target).takeIf { target != DeformerTarget.NOTHING }
        }.toMap()
}
