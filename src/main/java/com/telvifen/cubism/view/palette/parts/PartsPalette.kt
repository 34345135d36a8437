package com.telvifen.cubism.view.palette.parts

import app.text.Messages
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerSource
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathSource
import com.telvifen.cubism.doc.model.id.CPartId
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.palette.parts.CPartsTreeTable.CPartsTreeTable
import com.telvifen.cubism.view.palette.parts.CPartsTreeTable.PartsTransferHandler
import com.telvifen.cubism.view.palette.parts.CPartsTreeTable.PartsTreeNode
import com.telvifen.cubism.view.palette.parts.CPartsTreeTable.PartsTreeTableModel
import com.telvifen.cubism.view.palette.parts.a.PaletteWaitDialog
import com.telvifen.cubism.view.palette.parts.a.PartIdCheck
import com.telvifen.cubism.view.palette.parts.a.PartIdReplaceAction
import com.telvifen.cubism.view.palette.parts.a.PartIdUtil
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CInsets
import com.telvifen.type.CSize
import com.telvifen.type.Guid
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CSimpleTableModel
import com.telvifen.ui.control.CTable
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.ui.treeTable.TreeTableNode
import com.telvifen.ui.window.OkCancelDialog
import kotlin.jvm.internal.Ref

/**
 * パーツパレット: the parts of the model of the current modeling view as a tree table (a part with
 * the objects in it), with the visible and lock check boxes of each row. The rows' selection is the
 * selection of the modeling view; the mouse operations on the rows (select, drag to move, context
 * menu) are done by [mouseHandler].
 */
class PartsPalette(val pack: CECompletePack) {

    /**
     * The property [pack] already has the JVM getter getPack, so this function is named pack_ on
     * the JVM. The same holds for the other JvmName functions here.
     */
    @JvmName("pack_") fun getPack(): CECompletePack = pack

    val viewContext: CEViewContext?
        get() = pack.currentViewContext

    val modelingDocument: CModelingDocument?
        get() = (viewContext as? CEViewContext_ModelingView)?.doc

    @JvmName("modelingDocument_") fun getModelingDocument(): CModelingDocument? = modelingDocument

    /** The model instance shown (that of the current modeling view); null when there is none. */
    val currentModel: CModel?
        get() = (viewContext as? CEViewContext_ModelingView)?.model

    /** The model shown; only to be read while a modeling view is current. */
    val model: CModel
        get() = currentModel ?: throw IllegalStateException("no model in the parts palette")

    val modelSource: CModelSource?
        get() = currentModel?.source

    /** The parts directly under the root part of the current model (a live view). */
    val rootParts: List<CPartSource> = object : AbstractList<CPartSource>() {
        // Read on each access so that the list follows the current model; it is empty while there
        // is no model.
        private fun list() = modelSource?.rootPart?.childParts ?: emptyList()
        override val size: Int get() = list().size
        override fun get(index: Int): CPartSource = list()[index]
    }

    //------------------------------------------------------------------ view

    /** The view of the tree last built (null before the first build, or without a model). */
    var treeTableView: PartsTreeTableView? = null
        private set

    /** The tree table shown (an empty one while there is no model). */
    var treeTable: CPartsTreeTable = CPartsTreeTable(PartsTreeTableModel(PartsTreeNode(Any(), null, CModel(CModelSource()))))
        /**
         * Until the first build with a model this is a tree table over a new CModel, so
         * [treeTable] is never null.
         */
        private set

    /** The scroll pane of the tree table. */
    val treeScroll: CScrollPane = CScrollPane(treeTable)

    /** [treeScroll], as the name some callers use. */
    val paletteView: CScrollPane
        get() = treeScroll

    /** Does the mouse operations on the rows of [treeTable]. */
    var mouseHandler: PartsPaletteMouseHandler? = null
        /**
         * Null while there is no model; it is replaced on each build.
         */
        private set

    /** Moves the selected rows dragged onto another row of [treeTable]. */
    private var transferHandler: PartsTransferHandler? = null

    private val expandButton = CIconButton(icon("CaretRight_16x16_Default.png")) { toggleExpandAll() }
    private val artMeshFilter = filterButton("Artmesh-Colored_16x16_Default.png")
    private val artPathFilter = filterButton("ArtPath-Colored_16x16_Default.png")
    private val warpFilter = filterButton("WarpDef-Colored_16x16_Default.png")
    private val rotationFilter = filterButton("RotDef-Colored_16x16_Default.png")

    /**
     * Auto expand is on by default.
     */
    private val autoExpandItem = CCheckMenuItem(Messages.identity("Auto expand")).also { it.isSelected = true }
    private val lockDragItem = CCheckMenuItem(Messages.identity("Lock drag"))
    private val settingButton = CIconButton(icon("Setting_24x24_Default.png"))

    /** The widget of the palette: the tool bar above the tree table. */
    val widget: CWidget = CVBox().also { box ->
        val bar = CHBox().also { b ->
            b.padding = CInsets(2, 4, 2, 4)
            b.add(expandButton)
            b.add(artMeshFilter)
            b.add(artPathFilter)
            b.add(warpFilter)
            b.add(rotationFilter)
            // The empty label takes the spare width and pushes [settingButton] to the right end.
            val spacer = CLabel("")
            b.add(spacer)
            b.setHgrow(spacer, FillPolicy.ALWAYS)
            b.add(settingButton)
        }
        box.add(bar)
        box.add(treeScroll)
        box.setVgrow(treeScroll, FillPolicy.ALWAYS)
        val menu = ContextMenu().also {
            it.addItem(autoExpandItem)
            it.addItem(lockDragItem)
        }
        settingButton.addOnAction(ShowMenuAction(settingButton, menu))
    }

    private fun filterButton(iconName: String): CIconButton = CIconButton(icon(iconName)).also {
        it.addOnAction(ToggleFilterAction(it, this))
    }

    //------------------------------------------------------------------ settings

    /** Whether rows open by themselves to show the selected objects. */
    fun isAutoExpand(): Boolean = autoExpandItem.isSelected

    /** Whether moving rows by dragging is locked. */
    val isLockDragEnabled: Boolean
        get() = lockDragItem.isSelected

    fun toggleLockDrag() {
        lockDragItem.isSelected = !lockDragItem.isSelected
    }

    fun isArtMeshFilterOn(): Boolean = artMeshFilter.isSelected
    fun isArtPathFilterOn(): Boolean = artPathFilter.isSelected
    fun isWarpFilterOn(): Boolean = warpFilter.isSelected
    fun isRotationFilterOn(): Boolean = rotationFilter.isSelected

    /** With a filter on, only the kinds whose filter is on are shown beside the parts. */
    fun isFilterEnabled(): Boolean =
        isArtMeshFilterOn() || isArtPathFilterOn() || isWarpFilterOn() || isRotationFilterOn()

    /** Whether the filter hides [item] (parts are never hidden). */
    fun isRowFilterMatch(item: ACParameterControllableSource): Boolean {
        // With no filter on, nothing is hidden; parts are never hidden.
        if (!isFilterEnabled() || item is CPartSource) return false
        // Any other kind (glue, for example) is hidden whenever any filter is on.
        return when (item) {
            is CArtMeshSource -> !isArtMeshFilterOn()
            is CArtPathSource -> !isArtPathFilterOn()
            is CWarpDeformerSource -> !isWarpFilterOn()
            is CRotationDeformerSource -> !isRotationFilterOn()
            else -> true
        }
    }

    //------------------------------------------------------------------ rows

    /** The row of the object [guid], -1 when it has none shown. */
    fun findRowIndex(guid: Guid?): Int = treeTableView?.findRowIndex(guid) ?: -1

    /** The guids of the open rows. */
    fun saveExpandedRows(): Set<Any> {
        val tree = treeTable.jTree
        // Rows without a [TreeTableNode] or without a guid are left out.
        return (0 until tree.rowCount).filter { tree.isExpanded(it) }
            .mapNotNull { (tree.getPathForRow(it)?.lastPathComponent as? TreeTableNode)?.guid }.toSet()
    }

    /** Opens the rows of [guids] (parents first, so that inner rows can be found). */
    fun expandMatchingRows(guids: Collection<Any>) {
        val view = treeTableView ?: return
        var i = 0
        // rowCount is read again on each pass. Rows added by expanding a row are then checked too,
        // so inner rows whose parent is in [guids] open as well.
        while (i < view.tree.rowCount) {
            val guid = (view.tree.getPathForRow(i)?.lastPathComponent as? TreeTableNode)?.guid
            if (guid != null && guid in guids) view.tree.expandRow(i)
            i++
        }
    }

    /** Shows the expand button as pressed while any row is open. */
    fun updateExpandButton() {
        val tree = treeTable.jTree
        val anyExpanded = (0 until tree.rowCount).any { tree.isExpanded(it) }
        expandButton.isSelected = anyExpanded
        expandButton.icon = icon(if (anyExpanded) "CaretDown_16x16_Default.png" else "CaretRight_16x16_Default.png")
    }

    private fun toggleExpandAll() {
        val tree = treeTable.jTree
        if (expandButton.isSelected) {
            // Collapsing from the last row to the first keeps the rows still to visit at their
            // indices.
            for (i in tree.rowCount - 1 downTo 0) tree.collapseRow(i)
        } else {
            var i = 0
            // rowCount grows as rows open, so the whole tree ends up open.
            while (i < tree.rowCount) tree.expandRow(i++)
        }
        updateExpandButton()
        // The selection is applied again to the rows that are now shown.
        handleRebuildRows()
    }

    /** Selects the rows of the objects selected in the modeling view (opening their parts when set to). */
    fun handleRebuildRows() {
        val view = treeTableView ?: return
        val guids = pack.updateManager.selectionGuidList
        if (isAutoExpand()) {
            // Only the parents are expanded, so each selected object's row is shown without its
            // own row being opened.
            for (guid in guids) view.pathOf(guid)?.parentPath?.let { view.tree.expandPath(it) }
        }
        // Selected objects without a row are left out.
        view.selectedNodes = guids.mapNotNull { g -> view.pathOf(g)?.lastPathComponent as? PartsTreeNode }
        updateExpandButton()
    }

    /**
     * Builds the tree again from the model. With [keepSelection] the selected rows stay selected,
     * else the rows of the modeling view's selection are selected; the open rows stay open. With
     * [scrollToSelection] the first selected row is scrolled to.
     */
    fun refreshTree(keepSelection: Boolean = true, scrollToSelection: Boolean = false) {
        val model = currentModel
        // The open rows and the selection are saved before the old view is replaced.
        val expanded = saveExpandedRows()
        // Null means the modeling view's selection is selected instead.
        val selected = if (keepSelection) treeTableView?.selectedNodes?.map { it.source.guid } else null
        // Restored at the end, so a rebuild does not move the scroll position.
        val scrollPos = treeScroll.jScrollPane.viewport.viewPosition

        // The old handlers are removed from the table they were added to, before [treeTable] is
        // replaced. With no model, the table is left without handlers.
        for (it in listOfNotNull(mouseHandler, transferHandler)) {
            treeTable.jTable.removeMouseListener(it)
            treeTable.jTable.removeMouseMotionListener(it)
        }
        if (model == null) {
            treeTableView = null
            mouseHandler = null
            transferHandler = null
            // An empty label takes the place of the table while there is no model.
            treeScroll.content = CLabel("")
            return
        }
        // The root part row is opened on the first build of a model, and while it had nothing to open.
        val openRoot = treeTableView?.takeIf { it.model === model }?.root?.childNodes()?.all { it.childNodes().isEmpty() } ?: true
        val view = PartsTreeTableView(this, model)
        treeTableView = view
        treeTable = view.treeTable
        // A new handler for each build, bound to the new table.
        val handler = PartsPaletteMouseHandler(this)
        mouseHandler = handler
        // Added before the transfer handler, which relies on the rows being selected by this
        // handler first.
        treeTable.jTable.addMouseListener(handler)
        treeTable.jTable.addMouseMotionListener(handler)
        val transfer = PartsTransferHandler(this)
        transferHandler = transfer
        treeTable.jTable.addMouseListener(transfer)
        treeTable.jTable.addMouseMotionListener(transfer)
        treeScroll.content = treeTable

        expandMatchingRows(expanded)
        // Row 0 is the root part row.
        if (openRoot) view.tree.expandRow(0)
        if (selected != null) {
            view.selectedNodes = selected.mapNotNull { g -> view.pathOf(g)?.lastPathComponent as? PartsTreeNode }
        } else {
            handleRebuildRows()
        }
        updateExpandButton()
        // Restored after the rows were opened and selected, which may have moved the view.
        treeScroll.jScrollPane.viewport.viewPosition = scrollPos
        // This runs after the restore, so scrolling to the selection wins over the saved position.
        if (scrollToSelection) handleFindRow(this)?.let { treeTable.scrollToTargetRow(it, treeScroll) }
        treeTable.revalidate()
        treeTable.repaint()
    }

    /**
     * Shows the current model: the tree is built again, with the modeling view's selection selected.
     * With [updateAll] the canvas and the deformer palette follow.
     */
    fun refresh(updateAll: Boolean = false, ignoreExpand: Boolean = false) {
        refreshTree(keepSelection = false)
        // Scrolls to the first selected row only while auto expand is on.
        if (!ignoreExpand && isAutoExpand()) handleFindRow(this)?.let { treeTable.scrollToTargetRow(it, treeScroll) }
        if (updateAll) {
            pack.repaintCanvas()
            pack.updateDeformerPalette()
        }
    }

    /** Shows the lock states anew after objects of the model were locked (the deformers, by the modeling command). */
    fun setLocked() {
        refreshTree(keepSelection = false)
    }

    //------------------------------------------------------------------ commands

    private fun selectedSources(): List<ACParameterControllableSource> =
        (pack.currentEditMode as? CModelingEditMode_Main)?.selector?.selectedObjects ?: emptyList()

    /**
     * パーツ作成ダイアログ: makes a new part beside the first selected object; with [groupSelection]
     * (the dialog's check box, initially) the selected objects are moved into it.
     */
    fun showGroupDialog(groupSelection: Boolean) {
        val model = currentModel ?: return
        val selection = selectedSources()
        // The check box is on only when there is a selection to move.
        val box = CCheckBox(Messages.identity("Move the selection into the new part")).also { it.isSelected = groupSelection && selection.isNotEmpty() }
        val nameField = CTextField().also { it.text = Messages.identity("Part") }
        val idField = CTextField().also { it.text = model.source.handler.createUniqueId(CPartId("Part")).idString }
        // The new part gets a draw order of 500 by default.
        val orderField = CTextField().also { it.text = "500" }
        val message = CLabel("")
        val validator = NameValidator(this, idField, message, orderField)
        val dialog = OkCancelDialog(Messages.translate("CUB3-0744"))
        dialog.setContent(CVBox().also { v ->
            v.padding = CInsets(8)
            for ((label, field) in listOf("Name" to nameField, "ID" to idField, "Draw order" to orderField)) {
                v.add(CHBox().also { row ->
                    row.add(CLabel(label).also { it.setPrefWidth(90) })
                    row.add(field)
                    row.setHgrow(field, FillPolicy.ALWAYS)
                })
            }
            v.add(box)
            v.add(message)
        })
        dialog.setEnabledCheck(validator)
        // OK is checked again when the ID or the draw order changes; a change of name alone does
        // not check it again.
        for (f in listOf(idField, orderField)) f.setOnTextChanged { dialog.updateOkEnabled() }
        dialog.setOnOk(NewPartAction(this, selection, box, nameField, idField, orderField))
        dialog.setSize(CSize(360, 240))
        dialog.setLocationRelativeTo(pack.mainFrameCtrl.mainFrame.jWindow)
        dialog.show()
    }

    /**
     * パーツの一括編集: a table of the parts (name and ID editable); OK writes the changed names and
     * IDs back (one undoable edit).
     */
    fun openPartsEditor() {
        val source = modelSource ?: return
        // The root part is not listed.
        val parts = source.allParts.filter { it !== source.rootPart }
        val values = ArrayList<Any?>()
        // [values] holds the rows one after another, four values each: a number from 1, the name,
        // the ID and the guid. For example, the second part fills values 4 to 7 with 2, its name,
        // its ID and its guid.
        parts.forEachIndexed { i, p ->
            values.add(i + 1)
            values.add(p.localName)
            values.add(p.id.idString)
            values.add(p.guid.uuidString)
        }
        val columns = PartIdUtil.replacementColumns()
        // The number and guid columns (the first and the last) cannot be edited.
        val table = CTable().also {
            it.setDataModel(CSimpleTableModel(values, columns, columns.map { String::class.java as Class<*> }).also { m ->
                m.setUnEditabledColumns(arrayOf(0, columns.size - 1))
            })
        }
        val checking = Ref.BooleanRef().also { it.element = true }
        val dialog = PaletteWaitDialog(checking, Messages.translate("CUB3-0743"))
        dialog.setContent(CScrollPane(table))
        // OK is enabled only while PartIdCheck over [values] gives false; it is checked again on
        // each edit of the table.
        dialog.setEnabledCheck { !PartIdCheck(values)() }
        table.jTable.model.addTableModelListener { dialog.updateOkEnabled() }
        // The IDs of all objects other than parts, as part IDs, are given to the replace action.
        val otherIds = source.allObjects.filter { it !is CPartSource }.map { it.id.idString }.map { CPartId(it) }
        dialog.setOnOk(PartIdReplaceAction(this, dialog, otherIds, values))
        dialog.setSize(CSize(520, 400))
        dialog.setLocationRelativeTo(pack.mainFrameCtrl.mainFrame.jWindow)
        dialog.show()
    }

    /**
     * Removes the selected parts as parts: the objects in each are moved to its parent part. With
     * [all], the parts under a removed part are removed as well.
     */
    fun removeSelectedParts(all: Boolean) {
        val mode = pack.currentEditMode as? CModelingEditMode_Main ?: return
        // A part without a parent (the root part) is never removed.
        val targets = selectedSources().filterIsInstance<CPartSource>().filter { it.parent != null }
        if (targets.isEmpty()) return
        val undo = mode.beginEdit(Messages.identity("Remove parts"))
        // Moves the children of [part] into [into] starting at [at], and returns the index after
        // the last child moved, so that later children keep their order. For example, a part at
        // index 2 with children a and b puts a at 2 and b at 3, and returns 4.
        fun dissolve(part: CPartSource, into: CPartSource? = part.parent, at: Int = into?.indexOf(part.guid) ?: 0): Int {
            val parent = into ?: return at
            var index = at
            // A copy is iterated because each changePart takes the child out of [part].
            for (child in part.children.toList()) {
                if (all && child is CPartSource) {
                    index = dissolve(child, parent, index)
                    continue
                }
                // Each move is added to the same undoable edit.
                undo += child.handler.changePart(parent, index++)
            }
            undo += (part.parent ?: parent).handler.removePartChild(part)
            return index
        }
        targets.forEach { dissolve(it) }
        undo.addUndoRedoListener(PartsUndoRedoListener(this))
        // The selection is cleared, since the selected parts are gone.
        mode.selector.clearSelection()
        mode.endEdit()
        // The model instances are updated after the edit ends, before the palettes and the canvas
        // are updated.
        modelSource?.updateModelInstances()
        pack.updatePartPalette()
        pack.updateDeformerPalette()
        pack.repaintCanvas()
    }

    /** Shows or hides all sketch parts (hidden when any is shown). */
    fun toggleSketchVisibility() {
        val sketches = modelSource?.allParts?.filter { it.isSketch } ?: return
        // If any sketch part is shown, all are hidden; only when none is shown are all shown.
        val show = sketches.none { it.isVisible }
        sketches.forEach { it.isVisible = show }
        // The new visibility is saved in the document's visible map.
        modelingDocument?.saveVisibleMap()
        refreshTree()
        pack.repaintCanvas()
    }

    companion object {
        private fun icon(name: String) = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/$name"))

        /** The first selected row of [palette] (null when none is selected). */
        fun handleFindRow(palette: PartsPalette): Int? =
            palette.treeTable.jTable.selectedRows.minOrNull()
    }

    @JvmName("modelSource_") fun getModelSource(): CModelSource? = modelSource
}
