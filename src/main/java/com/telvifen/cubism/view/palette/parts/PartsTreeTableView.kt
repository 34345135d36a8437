package com.telvifen.cubism.view.palette.parts

import app.text.Messages
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.view.palette.parts.CPartsTreeTable.CPartsTreeTable
import com.telvifen.cubism.view.palette.parts.CPartsTreeTable.PartsTreeCellRenderer
import com.telvifen.cubism.view.palette.parts.CPartsTreeTable.PartsTreeNode
import com.telvifen.cubism.view.palette.parts.CPartsTreeTable.PartsTreeTableModel
import com.telvifen.ui.treeTable.TreeTableNode
import com.telvifen.util.DebugUtil
import com.telvifen.util.log.AppLogger
import javax.swing.JTree
import javax.swing.tree.TreePath

/**
 * パーツツリーの表示: the tree table of one build of the parts tree of [host]'s model (parts with
 * the objects in them), and the bridge between its row selection and the edit mode's selection.
 */
class PartsTreeTableView(val host: PartsPalette, val model: CModel) {

    /** The hidden root node; its one child, the model's root part, is the row at the top. */
    val root: PartsTreeNode = PartsTreeNode(Any(), null, model).also {
        // The root part is never dropped by the row filter, but its node can still fail to build,
        // and then the tree has no rows.
        it.children = listOfNotNull(buildNode(model.source.rootPart, model))
    }

    val treeTable: CPartsTreeTable = CPartsTreeTable(PartsTreeTableModel(root))

    val tree: JTree
        get() = treeTable.jTree

    init {
        tree.cellRenderer = PartsTreeCellRenderer()
        // The mouse handler places a drop by the pointer's offset in a row of this height.
        treeTable.jTable.rowHeight = ROW_HEIGHT
        // Tree and table get the same row height so tree rows stay lined up with table rows.
        tree.rowHeight = ROW_HEIGHT
    }

    /** Builds the node of [source], with its children when it is a part; null for a row the filter hides. */
    private fun buildNode(source: ACParameterControllableSource, model: CModel): PartsTreeNode? {
        // Only non-part sources can be filtered out. A part always gets a row, even when every
        // object in it is hidden.
        if (source !is CPartSource && host.isRowFilterMatch(source)) return null
        // Objects get null children, which makes them leaves. Hidden or failed children are left
        // out, and their siblings are kept.
        val children: List<TreeTableNode?>? = (source as? CPartSource)?.children?.mapNotNull { buildNode(it, model) }
        return try {
            PartsTreeNode(source, children, model)
        } catch (e: RuntimeException) {
            // an object without an instance in the model yet (the model is updated later)
            AppLogger.warn("parts palette : no row for ${source.nameOrIdString} ($e)")
            null
        }
    }

    /** The nodes of the selected rows. Setting it selects the rows of the given nodes. */
    var selectedNodes: List<PartsTreeNode>
        get() = tree.selectionPaths?.mapNotNull { it.lastPathComponent as? PartsTreeNode } ?: emptyList()
        set(v) {
            // Nodes are matched by guid, so nodes from an earlier build select their counterparts
            // in this build. A node with no counterpart is dropped.
            val paths = v.mapNotNull { n -> pathOf(n.source.guid) }
            tree.selectionPaths = paths.toTypedArray()
            // The table selection is rebuilt to match the tree. A path whose row is -1 (inside a
            // closed part) stays selected in the tree but gets no table row.
            treeTable.jTable.clearSelection()
            for (p in paths) {
                val row = tree.getRowForPath(p)
                if (row >= 0) treeTable.jTable.addRowSelectionInterval(row, row)
            }
            treeTable.repaint()
        }

    /** The path of the node of [guid] (null when it has no node). */
    fun pathOf(guid: Any?): TreePath? {
        fun find(node: PartsTreeNode, path: TreePath): TreePath? {
            if (node.guid == guid) return path
            for (c in node.childNodes()) {
                // Children that are not PartsTreeNode are skipped, along with everything under
                // them.
                val found = find(c as? PartsTreeNode ?: continue, path.pathByAddingChild(c))
                if (found != null) return found
            }
            return null
        }
        // The search is depth-first from the hidden root, and the first node with a matching guid
        // wins.
        return find(root, TreePath(root))
    }

    /** The row shown for [guid], -1 when it is in a closed part, filtered out or unknown. */
    fun findRowIndex(guid: Any?): Int = pathOf(guid)?.let { tree.getRowForPath(it) } ?: -1

    /**
     * Makes the selected rows the selection of the main edit mode (one undoable selection edit) and
     * shows them in the inspector.
     */
    fun syncSelectionFromTree() {
        val sources = selectedNodes.map { it.source }
        // When the current mode is not the main edit mode, no selection edit is made, but the
        // inspector and canvas still follow the rows.
        val mode = host.pack.currentEditMode as? CModelingEditMode_Main
        if (mode != null) {
            // beginEdit and endEditDefault bracket the clear and the adds, so the whole
            // replacement is one undo step.
            mode.beginEdit(Messages.translate("CUB3-0540")).addSelectionEdit()
            mode.selector.clearSelection()
            for (s in sources) mode.selector.addSelected(s)
            mode.endEditDefault()
        }
        host.pack.selectionForInspector.setSelections(sources)
        host.pack.updateInspector()
        // updateInspector is false because the inspector was already updated just above.
        host.pack.updateManager.updateSelectionBySelectorSelected(this, updateInspector = false)
        host.pack.repaintCanvas()
    }

    /** Selects the rows of [nodes]; with [applyToSelector] the selection also goes to the edit mode. */
    fun selectBySelectedParts(nodes: List<PartsTreeNode>, applyToSelector: Boolean) {
        // The rows must be set first, because syncSelectionFromTree reads selectedNodes back from
        // the tree.
        selectedNodes = nodes
        if (applyToSelector) syncSelectionFromTree()
    }

    /** Logs a tree event while the tree table debug flag is on. */
    fun logEvent(tag: String, showSelection: Boolean = false) {
        if (!DebugUtil.developerMode) return
        AppLogger.debug("parts palette event : $tag")
        if (showSelection) AppLogger.debug("  selected : " + selectedNodes.joinToString { it.name ?: "" })
    }

    companion object {
        /** The height of a row, in pixels. */
        const val ROW_HEIGHT = 22

        /**
         * Locks or unlocks [part] and everything in it; with [partsOnly] only the parts under it
         * change.
         */
        fun setLockedRecursiveStatic(part: CPartSource, locked: Boolean, partsOnly: Boolean) {
            // The part itself always changes, even with partsOnly.
            part.isLocked = locked
            for (child in part.children) {
                // With partsOnly, non-part children keep their own lock state, while parts at
                // every depth still change.
                if (child is CPartSource) setLockedRecursiveStatic(child, locked, partsOnly)
                else if (!partsOnly) child.isLocked = locked
            }
        }

        /**
         * After a change of the parts' states: builds the palette again (keeping the selection) and
         * redraws the canvas; without [refresh] only the table is repainted.
         */
        fun setPendingDragAndRefresh(view: PartsTreeTableView, refresh: Boolean) {
            if (refresh) {
                // The tree is rebuilt before the canvas and deformer palette are redrawn, so they
                // show the new part states.
                view.host.refreshTree(keepSelection = true)
                view.host.pack.repaintCanvas()
                view.host.pack.updateDeformerPalette()
            } else {
                view.treeTable.repaint()
            }
        }
    }
}
