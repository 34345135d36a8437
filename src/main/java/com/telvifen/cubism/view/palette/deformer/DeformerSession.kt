package com.telvifen.cubism.view.palette.deformer

import app.text.Messages
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.Guid
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.treeTable.CTreeTable
import com.telvifen.ui.treeTable.TreeTableModelBase
import com.telvifen.ui.treeTable.TreeTableNode
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.tree.TreePath

/**
 * デフォーマパレットの中身: the deformers of the model of the current modeling document as a tree
 * table (each deformer with what is on it), with the visible and lock check boxes. Selecting rows
 * selects the objects in the modeling view.
 */
class DeformerSession(private val pack: CECompletePack) : ACCtrl_Deformer() {

    fun completePack(): CECompletePack = pack

    /** The session itself, as the palette's controller. */
    fun getCtrl(): ACCtrl_Deformer = this

    fun modelSource(): CModelSource? = (pack.currentDoc as? CModelingDocument)?.modelSource

    /** A row: a deformer or an object on one. */
    class Node(val source: ACParameterControllableSource, children: List<Node>) : TreeTableNode() {
        init {
            name = source.nameOrIdString
            visible = source.isVisible
            locked = source.isLocked
            node = source
            guid = source.guid
            id = source.id
            this.children = children
        }

        override fun toggleVisible() {
            super.toggleVisible()
            // super toggles the node's flag first; it is then copied to the source, with null
            // counting as false.
            source.isVisible = visible == true
        }

        override fun toggleLocked() {
            super.toggleLocked()
            source.isLocked = locked == true
        }
    }

    /**
     * reload replaces the table, so any table obtained earlier stops being the one shown.
     */
    private var table = CTreeTable(TreeTableModelBase(TreeTableNode()))
    private val scroll = CScrollPane(table)
    private var updating = false
    private var focus: List<ACDeformerSource>? = null

    fun treeView(): CTreeTable = table

    fun scrollPane(): CScrollPane = scroll

    /** The widget of the palette. */
    fun contentView(): CWidget = scroll

    /** Whether the tree opens and scrolls to the objects selected in the modeling view. */
    fun isAutoScroll(): Boolean = true

    /** The rows as a table. */
    inner class RowView {
        fun table(): JTable = table.jTable

        fun updateView() {
            table.jTable.repaint()
        }
    }

    private val rowView = RowView()

    fun rowView(): RowView = rowView

    /** Starts an update of the palette: the tree is built again from the model first. */
    fun setUpdating(b: Boolean) {
        // The flag is set after reload: reload's refreshState resets updating to false when it
        // ends.
        if (b) reload()
        updating = b
    }

    fun finishUpdate() {
        updating = false
        table.repaint()
    }

    private val treePanel = object : TreePanel {
        override fun getTree(): JTree = table.jTree

        override fun updateDeformerList(deformers: List<ACDeformerSource>) {
            focus = deformers
            reload()
        }
    }

    override fun getTreePanel(): TreePanel = treePanel

    override fun getRowIndex(guid: Guid): Int = findRow(guid)

    /** The row shown for [guid], -1 when it has none (inside a closed row, or not in the tree). */
    fun findRow(guid: Guid): Int {
        val jTree = table.jTree
        for (i in 0 until jTree.rowCount) {
            // Shown rows are searched first; otherwise getRowForPath gives -1 for a node inside a
            // closed row.
            if ((jTree.getPathForRow(i)?.lastPathComponent as? TreeTableNode)?.guid == guid) return i
        }
        val path = pathOf(guid) ?: return -1
        return jTree.getRowForPath(path)
    }

    private fun pathOf(guid: Guid): TreePath? {
        val root = table.model.root as TreeTableNode
        fun find(n: TreeTableNode, p: TreePath): TreePath? {
            // The search is depth-first and the first match wins.
            if (n.guid == guid) return p
            for (c in n.childNodes()) find(c, p.pathByAddingChild(c))?.let { return it }
            return null
        }
        return find(root, TreePath(root))
    }

    /** Builds the tree again from the model (all deformers again after [ACCtrl_Deformer.TreePanel.updateDeformerList]). */
    fun reload() {
        val source = modelSource()
        // Objects are grouped by the deformer they target; with no modeling document the tree is
        // empty.
        val byTarget = source?.allObjects?.groupBy { it.targetDeformerGuid } ?: emptyMap()
        fun build(s: ACParameterControllableSource): Node =
            Node(s, if (s is ACDeformerSource) (byTarget[s.guid] ?: emptyList()).map { build(it) } else emptyList())
        // A focus list is used for one reload only, so the next reload shows all deformers again.
        val tops = focus ?: byTarget[CDeformerGuid.rootGuid()].orEmpty()
        focus = null
        // The open rows are saved by guid before the table is replaced, since the new tree starts
        // closed.
        val expanded = (0 until table.jTree.rowCount).filter { table.jTree.isExpanded(it) }
            .mapNotNull { (table.jTree.getPathForRow(it)?.lastPathComponent as? TreeTableNode)?.guid }.toSet()
        val root = TreeTableNode().also { it.children = tops.map { s -> build(s) } }
        table = CTreeTable(TreeTableModelBase(root))
        // The listeners were on the old table, so the new one needs its own.
        installSelection()
        scroll.content = table
        var i = 0
        // rowCount is read on every pass: opening a row adds rows below it, which are then checked
        // too, so nested open rows open again.
        while (i < table.jTree.rowCount) {
            if ((table.jTree.getPathForRow(i)?.lastPathComponent as? TreeTableNode)?.guid in expanded) table.jTree.expandRow(i)
            i++
        }
        // Selection comes after opening, since only shown rows can be selected.
        refreshState()
    }

    /** Selects the rows of the objects selected in the modeling view. */
    fun refreshState() {
        val guids = pack.updateManager.selectionGuidList.toSet()
        // While this runs, the selection listener does not pass the rows back to the modeling
        // view.
        updating = true
        try {
            table.jTable.clearSelection()
            for (i in 0 until table.jTree.rowCount) {
                if ((table.jTree.getPathForRow(i)?.lastPathComponent as? TreeTableNode)?.guid in guids) {
                    table.jTable.addRowSelectionInterval(i, i)
                }
            }
        } finally {
            updating = false
        }
        table.repaint()
    }

    /** A selection made on the rows becomes the selection of the modeling view (one undoable edit). */
    private fun installSelection() {
        table.jTable.selectionModel.addListSelectionListener { e ->
            if (updating || e.valueIsAdjusting) return@addListSelectionListener
            // Outside the main modeling edit mode, a row selection is not passed on.
            val mode = pack.currentEditMode as? CModelingEditMode_Main ?: return@addListSelectionListener
            // The root and any row that is not a Node are skipped.
            val sources = table.jTable.selectedRows.toList().mapNotNull { (table.jTree.getPathForRow(it)?.lastPathComponent as? Node)?.source }
            // The selector is cleared and refilled between beginEdit and endEditDefault, so the
            // change is one undoable edit.
            mode.beginEdit(Messages.translate("CUB3-0540")).addSelectionEdit()
            mode.selector.clearSelection()
            sources.forEach { mode.selector.addSelected(it) }
            mode.endEditDefault()
            pack.selectionForInspector.setSelections(sources)
            pack.updateManager.updateSelectionBySelectorSelected(this, updateInspector = true)
            pack.updatePartPalette(true)
            pack.repaintCanvas()
        }
        table.jTable.model.addTableModelListener {
            // A change to the model, such as a check box toggle, repaints the canvas unless it
            // comes from an update.
            if (!updating) pack.repaintCanvas()
        }
    }

    init {
        // This covers the first table; reload installs the listeners on each new one.
        installSelection()
    }

    /**
     * The palette's action: the tree shows only the deformers selected in the modeling view (with
     * what is on them), or all deformers again when none is selected.
     */
    fun runAction() {
        val selected = (pack.currentEditMode as? CModelingEditMode_Main)?.selector?.selectedDeformers.orEmpty()
        // With no deformer selected, all deformers are shown.
        if (selected.isEmpty()) reload() else treePanel.updateDeformerList(selected)
    }
}
