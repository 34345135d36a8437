/*
 * Turns mouse input on the parts palette's tree table into edits of the modeling document:
 * selection changes, visibility and lock changes by dragging across columns 0 and 1, moving and
 * reparenting on drop, and a context menu. selectedNodeList is the handler's copy of the
 * selection. applySelectionToMainEdit pushes it into the main edit mode's selector inside an
 * undoable edit, and syncSelectionFromUpdateManager pulls the update manager's GUID list back into
 * the tree and the list. A gesture runs press, then drag, then release: the press records the row,
 * column, node and click info, the drag measures distance from its first screen point to decide
 * whether a real drag happened, and the release either completes a pending single selection and
 * applies the click info or ends the drag, then resets the gesture fields. The companion holds
 * recursive visibility and lock helpers over the part hierarchy, plus the pressedShiftCtrl flag,
 * which handleDrop sets and mouseReleased clears.
 */
package com.telvifen.cubism.view.palette.parts

import com.telvifen.cubism.view.palette.parts.CPartsTreeTable.PartsTreeNode
import com.telvifen.cubism.view.palette.parts.CPartsTreeTable.PartsTreeCellRenderer
import app.text.Messages
import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.appCtrlImpl.AppCtrlActions
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CLabelColorType
import com.telvifen.cubism.doc.model.affecter.glue.CGlueSource
import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerSource
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource
import com.telvifen.cubism.doc.model.drawable.ACDrawableSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathSource
import com.telvifen.cubism.doc.model.id.CDeformerId
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.modeling.ui.template.copy.PartTemplates
import com.telvifen.cubism.setting.LabelColorMenuBuilder
import com.telvifen.cubism.setting.LicenseManager
import com.telvifen.cubism.util.InhouseLicense
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.palette.ObjectStateFactory
import com.telvifen.cubism.view.palette.ParameterVisibilityController
import com.telvifen.cubism.view.palette.PaletteHelper
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CParameterControllableGuid
import com.telvifen.type.CPartGuid
import com.telvifen.type.Guid
import com.telvifen.type.CollectionUtil
import com.telvifen.ui.event.ButtonStateUtil
import com.telvifen.ui.menu.CDlgMenuItem
import com.telvifen.ui.menu.CMenu
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.CSeparatorMenuItem
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.ui.treeTable.TreeTableModel
import com.telvifen.ui.treeTable.TreeNodeEditor
import com.telvifen.ui.treeTable.PartsCellEditor
import com.telvifen.ui.WidgetLookup
import com.telvifen.undo.GroupUndo
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads
import com.telvifen.util.ResourceUtils
import com.telvifen.util.DebugUtil
import com.telvifen.util.log.AppLogger
import com.telvifen.cubism.doc.model.extension.rotate3d.EditorHost

import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.ArrayList

import javax.swing.JTable
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.tree.TreePath

/**
 * Listens to the palette's table; host supplies the tree table, the pack with its update manager
 * and inspector selection, the model and the row lookups by GUID.
 */
class PartsPaletteMouseHandler(val host: PartsPalette) : MouseAdapter() {

    /**
     * Minimum screen distance in pixels before a drag counts as one: from a first point (100,100),
     * (102,102) is about 2.83 away and stays a click, while (103,100) is exactly 3 away and starts
     * a drag.
     */
    private val CLICK_THRES_HOLD = 3
    /**
     * Read once from host when the handler is built; handleDrop searches it by id to tell whether
     * the drop target is a top-level part.
     */
    private val rootParts: List<CPartSource> = host.rootParts

    /**
     * Set once the pointer has moved CLICK_THRES_HOLD from the first drag point; release uses it
     * to choose between click handling and drag end, then clears it.
     */
    private var dragOn = false
    /**
     * Set when a plain press lands on a node that is already selected, so a group drag can start;
     * finalizeDragToggle narrows the selection to the released row if no drag followed.
     */
    private var flgDrag = false
    /**
     * Set while a context menu is up and cleared by every item action added to the root and by any
     * press or release that is not a popup trigger; when still set, a popup trigger first replays
     * mousePressed.
     */
    private var flgWin = false
    /**
     * Guards the replayed mousePressed call on the Mac path so the replay does not replay itself.
     */
    private var isReentrant = false
    /**
     * Set on the Mac path when a press on an already selected node is a popup trigger; the next
     * release then shows the context menu and clears it.
     */
    private var flg = false
    /**
     * Node under the press; a drag copies this node's visibility or lock onto the rows it passes
     * over, and release clears it.
     */
    private var selectedNode: PartsTreeNode? = null
    /**
     * Column and row of the press; release and threshold crossing pass them to clearCellValue, and
     * column 1 on both press and release un-hides the bounding box.
     */
    private var selectedCol: Int = 0
    private var selectedRow: Int = 0
    /**
     * In developer mode or with table debugging on, its size is compared against the selector's
     * selected count and a mismatch is logged.
     */
    var selectedNodeList: ArrayList<PartsTreeNode> = ArrayList()
    /**
     * Click info built on every press from the row, column, event and node source; release applies
     * it only when no drag happened and it reports itself dirty.
     */
    private var clickHandle: ObjectStateFactory.ObjectStateWithClickInfo? = null
    /**
     * Screen location of the first drag event of a gesture, not of the press; null between
     * gestures because release resets it.
     */
    private var firstPressScrPoint: Point? = null

    /**
     * The table and the tree are two views of one tree table and share row indices, so a row from
     * table.rowAtPoint is used directly with tree.getPathForRow.
     */
    val table: JTable
        get() = host.treeTable.jTable as JTable
    val tree: JTree
        get() = host.treeTable.jTree as JTree

    /**
     * Runs block only when tree-table debugging is on, framed by start and end markers, then logs
     * a size mismatch between selectedNodeList and the selector. When the current edit mode is not
     * the main modeling mode it returns before the end marker. With the flag off the block is not
     * run at all, so blocks passed here must only log.
     */
    fun logTimed(tag: String, block: () -> Unit) {
        if (DebugUtil.DebugFlags.treeTableDebug) {
            AppLogger.debug("==debug_message start=================================================================")
            AppLogger.debug("method : $tag")
            block()

            val view = host.pack.currentViewContext as? CEViewContext_ModelingView
            val doc = view?.doc
            val editMode = doc?.currentEditMode as? CModelingEditMode_Main ?: return
            if (selectedNodeList.size != editMode.selector.selected.size) {
                AppLogger.debug("error!!")
                AppLogger.debug("selectedNodeList.size : " + selectedNodeList.size)
                AppLogger.debug("selector.selected.size : " + editMode.selector.selected.size)
            }

            AppLogger.debug("==end=================================================================")
        }
    }

    /**
     * Refreshes the canvas, the parameters and the update manager's selection from the selector,
     * passing this handler as the source; in developer mode a size mismatch with the selector is
     * logged as an error.
     */
    fun refreshSelectionState(editMode: CModelingEditMode_Main) {
        logTimed("update_exe") {
            for (node in selectedNodeList) {
                val log = "" + node.label
                AppLogger.trace(log)
            }
        }
        host.pack.repaintCanvas()
        host.pack.updateParameter()
        host.pack.updateManager.updateSelectionBySelectorSelected(this)


        if (DebugUtil.developerMode) {
            val match = selectedNodeList.size == editMode.selector.selected.size

            if (!match) {
                AppLogger.debug("selectedNodeList : " + selectedNodeList.size)
                AppLogger.debug("editMode.selector.selected.size : " + editMode.selector.selected.size)
                AppLogger.error(Messages.identity("selectedNodeListとselector.selectedのサイズが異なります"))
            }
        }
    }

    /**
     * Replaces the selector's contents with the IDs of selectedNodeList inside an edit that
     * records the selection, so the change can be undone, then refreshes the views; a node whose
     * getID() is null throws here.
     */
    fun applySelectionToMainEdit(editMode: CModelingEditMode_Main) {
        editMode.beginEdit(Messages.translate("CUB3-0540")).addSelectionEdit()
        editMode.selector.clearSelection()
        editMode.selector.clearSelection()
        for (node in selectedNodeList) {
            editMode.selector.addSelected(node.getID()!!)
        }
        editMode.endEditDefault()
        refreshSelectionState(editMode)
    }

    /**
     * Two passes: each GUID from the update manager is mapped to a tree path through its row, then
     * selectedNodeList is rebuilt from the tree's resulting selection paths. The list therefore
     * ends up matching the tree, including any paths the tree did not accept. A GUID with no
     * visible row adds a null entry to paths.
     */
    fun syncSelectionFromUpdateManager() {
        val tree = this.tree

        val guidList: List<Guid> = host.pack.updateManager.selectionGuidList

        val paths: MutableList<TreePath?> = ArrayList<TreePath?>()
        for (guid in guidList) {
            paths.add(this.tree.getPathForRow(host.findRowIndex(guid)))
        }
        tree.selectionPaths = paths.toTypedArray<TreePath?>()

        selectedNodeList.clear()
        val selectedPaths = this.tree.getSelectionPaths()
        if (selectedPaths != null) {
            for (path in selectedPaths) {
                val `object` = path.getLastPathComponent()
                if (`object` is PartsTreeNode) {
                    selectedNodeList.add(`object`)
                }
            }
        }
    }

    /**
     * Linear search of model.allObjects by the node's ID. The inspector is cleared first, so after
     * the call it holds that single object, or nothing when no match exists, which is logged as an
     * error.
     */
    private fun selectInspectorPart(node: PartsTreeNode) {
        host.pack.selectionForInspector.clearSelections()
        var ac: ACParameterControllable? = null
        for (parameterControllable in host.model.allObjects) {
            if (parameterControllable.id == node.getID()) {
                ac = parameterControllable
                break
            }
        }
        if (ac == null) {
            AppLogger.error("item not found : " + node.getID())
        }
        if (ac != null) {
            host.pack.selectionForInspector.addSelection(ac)
        }
        host.pack.updateInspector()
    }

    /**
     * Columns 0 and 1 carry the visibility and lock cells (mouseDragged copies isVisible in column
     * 0 and isLocked in column 1), so a press there does not change the selection and only resyncs
     * it. Any other column drives selection: Alt on a part selects its contents, a plain press
     * selects one node or defers when the node is already selected, Shift takes the table's
     * selected rows, and Ctrl toggles the node.
     */
    override fun mousePressed(ev: MouseEvent) {
        logEvent("mousePressed", true)
        val localPoint = ev.point

        val row = table.rowAtPoint(localPoint)
        val col = table.columnAtPoint(localPoint)

        val path = tree.getPathForRow(row)
        val node = path.lastPathComponent as PartsTreeNode

        val viewCtx = host.pack.currentViewContext
        var modelingCtx: CEViewContext_ModelingView? = null
        if (viewCtx is CEViewContext_ModelingView) {
            modelingCtx = viewCtx
        }

        val model = modelingCtx?.model

        // Same value as col; stored so mouseDragged and mouseReleased can tell whether the pointer
        // is still in the pressed column.
        selectedCol = table.columnAtPoint(localPoint)
        selectedRow = row
        selectedNode = node
        clickHandle = ObjectStateFactory.createClickInfo(row, col, ev, node.source)


        when (col) {
            0, 1 -> {
                // With nothing selected, the table's own row highlight is cleared before the
                // resync so it does not show a stale row.
                if (selectedNodeList.size == 0) {
                    host.treeTable.jTable.clearSelection()
                }
                syncSelectionFromUpdateManager()
                if (col == 0) {
                    if (modelingCtx != null) {
                        val doc2 = modelingCtx.doc
                        // Records the visible map before the column 0 cell changes the node's
                        // visibility.
                        doc2?.saveVisibleMap()
                    }
                }
                host.treeTable.repaint()
                ev.consume()
            }
            else -> {
                host.treeTable.repaint()
                val defaultEditor = host.treeTable.jTable
                    .getDefaultEditor(TreeNodeEditor::class.java)
                val cellEditor = defaultEditor as PartsCellEditor
                // A toggle click reported by the cell editor for this path clears the table and
                // list selection and resyncs from the update manager without touching the selector
                // or the inspector.
                if (cellEditor.isToggleClick(path, ev)) {
                    host.treeTable.jTable.clearSelection()
                    selectedNodeList.clear()
                    syncSelectionFromUpdateManager()
                    return
                }

                // The inspector switches to the pressed node before the edit-mode checks, so it
                // changes even when no main edit mode is active.
                selectInspectorPart(node)

                if (modelingCtx != null && model != null) {
                    val editMode = modelingCtx.doc.currentEditMode as? CModelingEditMode_Main
                    if (editMode == null) {
                        return
                    }

                    val item = node.source
                    // Alt on a part selects every descendant (parts and, subject to filters, other
                    // items) but not the part itself; see selectChildrenRecursive.
                    if (ButtonStateUtil.isAltDownEx(ev) && (item is CPartSource)) {
                        selectPartsList(listOf(item))
                        return
                    }

                    // Neither Shift nor Ctrl: this branch does not return after a new single
                    // selection, so control continues to the Mac popup check below.
                    if (!ButtonStateUtil.isShiftDownEx(ev) && !ButtonStateUtil.isCtrlDownEx(ev)) {
                        var alreadySelected = false
                        for (sel in selectedNodeList) {
                            if (sel == node) {
                                alreadySelected = true
                                break
                            }
                        }

                        // Keeping the current group lets the user drag several selected rows;
                        // finalizeDragToggle reduces it to this row if the mouse is released
                        // without dragging.
                        if (alreadySelected) {
                            logEvent("and dragOn return !!!")
                            flgDrag = true

                            if (ResourceUtils.isMacFlagI && ev.isPopupTrigger()) {
                                flg = true
                            }
                            return
                        }

                        selectedNodeList.clear()
                        selectedNodeList.add(node)

                        applySelectionToMainEdit(editMode)
                        logEvent("single click")
                    }

                    // The range comes from the table's currently selected rows, not from
                    // selectedNodeList, so the table's own Shift-extension decides the set.
                    if (ButtonStateUtil.isShiftDownEx(ev)) {
                        selectedNodeList.clear()
                        val rows = table.selectedRows
                        for (r in rows) {
                            val pathOfRow = tree.getPathForRow(r)
                            selectedNodeList.add(pathOfRow.lastPathComponent as PartsTreeNode)
                        }
                        applySelectionToMainEdit(editMode)
                        logEvent("isShiftDownEx")
                        return
                    }

                    // Ctrl flips membership of the pressed node: pressing a selected node removes
                    // it, pressing an unselected one adds it, and the selector is then rewritten
                    // from the list.
                    if (ButtonStateUtil.isCtrlDownEx(ev)) {
                        var alreadySelected2 = false

                        for (sel in selectedNodeList) {
                            if (sel == node) {
                                alreadySelected2 = true
                                break
                            }
                        }

                        if (!alreadySelected2) {
                            selectedNodeList.add(node)
                        } else {
                            selectedNodeList.remove(node)
                        }
                        applySelectionToMainEdit(editMode)
                        logEvent("isCtrlDownEx")
                        return
                    }
                }

                // Mac path: a popup trigger shows the context menu from the press. If a menu was
                // already up (flgWin), the press is replayed once under isReentrant before showing
                // the menu again.
                if (ResourceUtils.isMacFlagI && !isReentrant) {
                    if (ev.isPopupTrigger()) {
                        if (flgWin) {
                            isReentrant = true
                            try {
                                this.mousePressed(ev)
                            } finally {
                                isReentrant = false
                            }
                        }
                        showContextMenu(ev)
                        return
                    } else {
                        flgWin = false
                    }
                }
                logEvent("??")
                super.mousePressed(ev)
            }
        }
    }

    /**
     * After any click, the selection is resynced unless Shift is held, the canvas is repainted and
     * deformers updated. A double click refreshes the expand button. If any selected node is a
     * part, the selector is refilled from selectedNodeList directly, without opening an undoable
     * edit.
     */
    override fun mouseClicked(ev: MouseEvent) {
        logEvent("mouseClicked")
        if (ev.clickCount == 2) {
            updateExpandButton()
        }

        if (!ButtonStateUtil.isShiftDownEx(ev)) {
            syncSelectionFromUpdateManager()
        }

        host.pack.repaintCanvas()

        val localPoint = ev.point

        val row = table.rowAtPoint(localPoint)
        val path = tree.getPathForRow(row)

        val cellEditor0 = host.treeTable.jTable.getDefaultEditor(TreeNodeEditor::class.java)
        val cellEditor = cellEditor0 as PartsCellEditor

        // For a toggle click, the tree selection and inspector are restored from the update
        // manager's GUIDs, since the toggle may have hidden or shown rows.
        if (cellEditor.isToggleClick(path, ev)) {
            restoreActiveTreeSelection()
            updateExpandButton()
        }

        host.pack.updateManager.updateDeformer()

        // Clicking without a modeling document is treated as an illegal state and throws.
        val doc1 = host.modelingDocument
            ?: throw IllegalStateException("illegal state : ")

        val modeling = doc1.currentEditMode as? CModelingEditMode_Main

        if (modeling != null) {
            val selectedItems = ArrayList<ACParameterControllableSource>()
            for (node in selectedNodeList) {
                val id = node.getID()!!
                // IDs with no object in the model source are skipped, so selectedItems can be
                // shorter than selectedNodeList.
                val item = doc1.modelSource.getObject(id) ?: continue
                selectedItems.add(item)
            }

            var hasPart = false
            for (src in selectedItems) {
                if (src is CPartSource) {
                    hasPart = true
                    break
                }
            }
            if (hasPart) {
                modeling.selector.clearSelection()

                for (node in selectedNodeList) {
                    modeling.selector.addSelected(node.getID()!!)
                }
            }
        }

    }

    /**
     * Delegates so that double clicks and toggle clicks refresh the host's expand button state.
     */
    private fun updateExpandButton() {
        host.updateExpandButton()
    }

    /**
     * Resets the inspector to the update manager's GUIDs, then collects a tree path for each GUID,
     * falling back to the nearest visible ancestor part, and makes those paths the tree selection
     * before revalidating.
     */
    private fun restoreActiveTreeSelection() {
        val manager = host.pack.updateManager
        val guidList: List<Guid> = manager.selectionGuidList
        val pathList = ArrayList<TreePath?>()

        updateInspectorSelection(guidList)

        for (guid in guidList) {
            accumulatePaths(pathList, guid)
        }

        tree.selectionPaths = pathList.toTypedArray<TreePath?>()
        host.treeTable.revalidate()
    }

    // 行が見つからない要素は親パーツをたどって選択パスを集める
    private fun accumulatePaths(pathList: ArrayList<TreePath?>, guid: Guid) {
        // Example: a mesh inside collapsed part P has no row, so its parent GUID is tried; if P is
        // at row 4, row 4 is selected. The climb stops without adding anything once the parent is
        // null or the root part.
        val rowIdx = host.findRowIndex(guid)
        if (rowIdx == -1) {
            val doc = host.pack.currentDoc as? CModelingDocument
            val parentGuid = doc?.modelSource?.getObject(guid)?.parentGuid
            if (parentGuid != null && parentGuid != CPartGuid.root()) {
                accumulatePaths(pathList, parentGuid)
            }
        } else {
            // changeSelection is called with toggle true and extend false, which flips this row's
            // selected state in the table at column 2.
            host.mouseHandler?.table?.changeSelection(rowIdx, 2, true, false)
            pathList.add(tree.getPathForRow(host.findRowIndex(guid)))
        }
    }

    /**
     * GUIDs that the model source cannot resolve are skipped; the inspector's selection is
     * replaced, not extended, and then refreshed.
     */
    private fun updateInspectorSelection(guidList: List<Guid>) {
        val selectionList = ArrayList<ACParameterControllableSource>()

        for (guid in guidList) {
            host.modelSource?.getObject(guid)?.let {
                selectionList.add(it)
            }
        }

        host.pack.selectionForInspector.setSelections(selectionList)

        host.pack.updateInspector()

    }

    /**
     * Builds the menu from the update manager's selection after restoring it into the tree, so it
     * acts on what the canvas has selected. flgDrag is cleared so the pending single-selection
     * from the press is not applied, and flgWin marks the menu as open.
     */
    private fun showContextMenu(ev: MouseEvent) {
        flgDrag = false
        flgWin = true
        restoreActiveTreeSelection()

        val guidList = host.pack.updateManager.selectionGuidList

        // 現在の選択（PartsTreeNode）を収集
        val treeSelectedNodes = ArrayList<PartsTreeNode>()
        for (guid in guidList) {
            // A GUID without a visible row gives a null path and is skipped by the safe call.
            val tPath = tree.getPathForRow(host.findRowIndex(guid))
            val last = tPath?.lastPathComponent
            if (last is PartsTreeNode) {
                treeSelectedNodes.add(last)
            }
        }

        val selList = ArrayList<ACParameterControllableSource>()
        for (node in treeSelectedNodes) {
            selList.add(node.source)
        }

        val partList = ArrayList<CPartSource>()
        for (src in selList) {
            if (src is CPartSource) {
                partList.add(src)
            }
        }

        // True when any selected part already has enableDrawOrderGroup; this chooses both the
        // label and the direction of the draw-order item below.
        var skipListContains = false
        for (p in partList) {
            if (p.enableDrawOrderGroup) {
                skipListContains = true
                break
            }
        }

        val popup = ContextMenu()
        val menuRoot = popup

        run {
            val colorSelector = LabelColorMenuBuilder()
            colorSelector.setShowImpactMenu(true)

            // The current color is marked only when every selected source shares the first one's
            // type; with an empty selection, all() is true and firstType is null.
            val firstType: CLabelColorType? = selList.firstOrNull()?.labelColor?.labelType

            colorSelector.setSelectedColor(
                if (selList.all { ac -> ac.labelColor.labelType == firstType })
                    firstType else null
            )

            // Writes the chosen type to every selected source and repaints the main frame; no edit
            // is opened around the change.
            colorSelector.setOnColorChanged { type ->
                for (source in selList) {
                    source.labelColor.labelType = type
                }
                host.pack.mainFrameCtrl.getMainFrame().repaint()
            }

            colorSelector.setOnImpactChanged {
                host.pack.mainFrameCtrl.getMainFrame().repaint()
            }

            val colorMenu = colorSelector.buildMenu()
            colorMenu.setEnabled(selList.isNotEmpty())
            menuRoot.addItem(colorMenu)
        }

        menuRoot.addItem(CSeparatorMenuItem())

        val partsMenu = CMenu(Messages.translate("CUB3-2804"))
        // Enabled when at least one selected part has children.
        partsMenu.setEnabled(partList.any { item: CPartSource -> item.children.isNotEmpty() })

        with(partsMenu) {
            run {
                val item = CMenuItem(Messages.translate("CUB3-2805"))
                // Selects the descendants of each selected part, including non-part items that
                // pass the filters.
                item.addOnAction {
                    selectPartsList(partList, false)
                }
                +item
            }

            +CSeparatorMenuItem()

            run {
                val item = CMenuItem(Messages.translate("CUB3-2806"))
                // Enabled when some descendant's visibility is not already true; the action saves
                // the visible map, then shows every descendant of each part while leaving the
                // part's own flag as it is.
                item.setEnabled(partList.any { item: CPartSource -> checkSubtreeFor(item, true) })
                item.addOnAction {
                    host.modelingDocument?.saveVisibleMap()
                    for (src in partList) {
                        setVisibleRecursive(src, true)
                    }
                    refreshAfterChange(true)
                }
                +item
            }

            run {
                val item = CMenuItem(Messages.translate("CUB3-2807"))
                // The mirror of the previous item: enabled when some descendant is visible, and it
                // hides all descendants.
                item.setEnabled(partList.any { item: CPartSource -> checkSubtreeFor(item, false) })
                item.addOnAction {
                    host.modelingDocument?.saveVisibleMap()
                    for (src in partList) {
                        setVisibleRecursive(src, false)
                    }
                    refreshAfterChange(true)
                }
                +item
            }

            +CSeparatorMenuItem()

            run {
                val item = CMenuItem(Messages.translate("CUB3-2808"))
                // hasUnlockedDescendant with true is enabled when any descendant's lock state
                // differs from true; the action locks all descendants.
                item.setEnabled(partList.any { item: CPartSource -> hasUnlockedDescendant(item, true) })
                item.addOnAction {
                    for (src in partList) {
                        setLockedRecursive(src, true)
                    }
                    refreshAfterChange(true)
                }
                +item
            }

            run {
                val item = CMenuItem(Messages.translate("CUB3-2809"))
                // Enabled when any descendant is locked; the action unlocks all descendants.
                item.setEnabled(partList.any { item: CPartSource -> hasUnlockedDescendant(item, false) })
                item.addOnAction {
                    for (src in partList) {
                        setLockedRecursive(src, false)
                    }
                    refreshAfterChange(true)
                }
                +item
            }
        }

        menuRoot.addItem(partsMenu)


        val subPartsMenu = CMenu(Messages.translate("CUB3-2810"))

        // These items pass partsOnly = true, so only nested parts change while meshes and
        // deformers keep their state; the menu needs at least one selected part with child parts.
        subPartsMenu.setEnabled(
            !partList.isEmpty()
                    && partList.any { item: CPartSource -> !item.childParts.isEmpty() }
        )

        with(subPartsMenu) {
            run {
                val item = CMenuItem(Messages.translate("CUB3-2805"))
                item.addOnAction {
                    // partsOnly = true: only nested parts are added to the selector, not meshes or
                    // deformers.
                    selectPartsList(partList, true)
                }
                +item
            }

            +CSeparatorMenuItem()

            run {
                val item = CMenuItem(Messages.translate("CUB3-1090"))
                // Enabled when any part in the subtrees has children and a collapsed row.
                item.setEnabled(partList.any { item: CPartSource -> isAnyCollapsed(item) })
                item.addOnAction {
                    for (src in partList) {
                        expandRecursive(src)
                    }
                }
                +item
            }

            run {
                val item = CMenuItem(Messages.translate("CUB3-1556"))
                // Enabled when any child row in the subtrees is expanded.
                item.setEnabled(partList.any { item: CPartSource -> isAnyExpanded(item) })
                item.addOnAction {
                    for (src in partList) {
                        collapseRecursive(src)
                    }
                }
                +item
            }

            +CSeparatorMenuItem()

            run {
                val item = CMenuItem(Messages.translate("CUB3-2806"))
                item.setEnabled(partList.any { item: CPartSource -> checkSubtreeFor(item, true, true) })
                item.addOnAction {
                    host.modelingDocument?.saveVisibleMap()
                    for (src in partList) {
                        setVisibleRecursive(src, true, true)
                    }
                    refreshAfterChange(true)
                }
                +item
            }

            run {
                val item = CMenuItem(Messages.translate("CUB3-2807"))
                item.setEnabled(partList.any { item: CPartSource -> checkSubtreeFor(item, false, true) })
                item.addOnAction {
                    host.modelingDocument?.saveVisibleMap()
                    for (src in partList) {
                        setVisibleRecursive(src, false, true)
                    }
                    refreshAfterChange(true)
                }
                +item
            }

            +CSeparatorMenuItem()

            run {
                val item = CMenuItem(Messages.translate("CUB3-2808"))
                item.setEnabled(partList.any { item: CPartSource -> hasUnlockedDescendant(item, true, true) })
                item.addOnAction {
                    for (src in partList) {
                        setLockedRecursive(src, true, true)
                    }
                    refreshAfterChange(true)
                }
                +item
            }

            run {
                val item = CMenuItem(Messages.translate("CUB3-2809"))
                item.setEnabled(partList.any { item: CPartSource -> hasUnlockedDescendant(item, false, true) })
                item.addOnAction {
                    for (src in partList) {
                        setLockedRecursive(src, false, true)
                    }
                    refreshAfterChange(true)
                }
                +item
            }

            // Selecting parameters of the selected points is offered outside the form animation
            // view only.
            if (host.viewContext !is CEViewContext_FormAnimationView) {
                +CSeparatorMenuItem()
                val item = CMenuItem(Messages.translate("CUB3-3773"))
                item.addOnAction { host.pack.actionPerformed(ActionIds.Extra.selectParametersOfSelectedPoints()) }
                +item
            }
        }

        menuRoot.addItem(subPartsMenu)

        // Adds the submenu that switches the direct children of the selection as a set; see
        // buildContextMenu.
        menuRoot.addItem(buildContextMenu(selList))

        if (host.viewContext !is CEViewContext_FormAnimationView) {
            menuRoot.addItem(CSeparatorMenuItem())
            val item = CMenuItem()

            var labelText: String? = ""
            // With parts A (group on) and B (off), skipListContains is true, so the action turns
            // the group off on both; it turns on only when no selected part has it.
            if (partList.isEmpty() || skipListContains) {
                labelText = Messages.translate("CUB3-0748")
            } else {
                labelText = Messages.translate("CUB3-1670")
            }
            item.setText(labelText)

            // Disabled when no part is selected or when any selected part uses offscreen
            // rendering.
            item.setEnabled(!partList.isEmpty() && partList.none { obj: CPartSource -> obj.useOffscreen })

            item.addOnAction {
                for (part in partList) {
                    part.enableDrawOrderGroup = !skipListContains
                }
                refreshAfterChange(false)
            }

            menuRoot.addItem(item)
        }


        run {
            if (host.viewContext !is CEViewContext_FormAnimationView) {
                val item = CMenuItem()

                item.setEnabled(!partList.isEmpty())

                // Same pattern as the draw-order item: if any selected part is a sketch, the
                // action clears isSketch on all of them, otherwise it sets it on all.
                val hasSketch = partList.any { a: CPartSource -> a.isSketch }

                item.setText(
                    if (hasSketch)
                        Messages.translate("CUB3-1672")
                    else
                        Messages.translate("CUB3-1673")
                )

                item.addOnAction {
                    for (part in partList) {
                        part.isSketch = !hasSketch
                    }
                    host.pack.repaintCanvas()
                }
                menuRoot.addItem(item)
            }
        }

        if (host.viewContext !is CEViewContext_FormAnimationView) {
            menuRoot.addItem(CSeparatorMenuItem())
            val viewBone = CDlgMenuItem(Messages.translate("CUB3-4159"))
            // Enabled by selectedNodeList, not by the menu's selection list, when any node is an
            // art mesh.
            viewBone.setEnabled(selectedNodeList.any { node: PartsTreeNode -> node.source is CArtMeshSource })
            viewBone.addOnAction {
                host.pack.actionPerformed(ActionIds.showVertexView())
            }
            menuRoot.addItem(viewBone)
        }

        menuRoot.addItem(CSeparatorMenuItem())
        val item = CDlgMenuItem(Messages.translate("CUBI-0578"))
        // Needs a non-empty selectedNodeList and the full-feature license; runs the app action on
        // the model root with that list, then refreshes the palette.
        item.setEnabled((!selectedNodeList.isEmpty()) && LicenseManager.isFullFeatureAvailable)
        item.addOnAction {
            val root = host.model.source
            AppCtrlActions.execute(host.pack, root, selectedNodeList)
            host.refresh()
        }
        menuRoot.addItem(item)

        if (DebugUtil.developerMode || InhouseLicense.isEnabled) {
            val item = CMenuItem(
                Messages.identity("部分モデルテンプレートを作成（社内限定）")
            )
            item.addOnAction {
                val root = host.model.source
                val exporter = PartTemplates.Exporter
                val mainEdit = host.pack.currentEditMode as? CModelingEditMode_Main
                // The export takes the selector's selected objects rather than selectedNodeList;
                // an empty list is used when no main edit mode is active.
                val items = mainEdit?.selector?.selectedObjects ?: emptyList()

                exporter.exportTemplate(root, items)
            }
            menuRoot.addItem(item)
        }


        if (host.viewContext !is CEViewContext_FormAnimationView) {
            menuRoot.addItem(CSeparatorMenuItem())
            menuRoot.addItem(CMenuItem(Messages.translate("CUBI-0369")) {
                host.pack.actionPerformed(ActionIds.hideNotSelectedParts())
            })
            menuRoot.addItem(CMenuItem(Messages.translate("CUBI-0370")) {
                host.pack.actionPerformed(ActionIds.lockNotSelectedParts())
            })
            menuRoot.addItem(CMenuItem(Messages.translate("CUBI-0371")) {
                host.pack.actionPerformed(ActionIds.showOnlySelectedParts())
            })

            menuRoot.addItem(CSeparatorMenuItem())
            menuRoot.addItem(CMenuItem(Messages.translate("CUB3-3706")) {
                refreshPalette()
            })
            menuRoot.addItem(CMenuItem(Messages.translate("CUB3-3700")) {
                // The row is taken from the point where the menu was opened, not from the current
                // selection.
                selectRow(table.rowAtPoint(ev.point))
            })
        }

        menuRoot.addItem(CSeparatorMenuItem())
        menuRoot.addItem(CMenuItem(Messages.translate("CUB3-3382")) {
            host.pack.actionPerformed(ActionIds.selectClippingMasks())
        })

        // Each item added directly to the root gets a second action that clears the gesture flags,
        // so the next press starts fresh after any menu choice.
        for (mi in menuRoot.menuItems) {
            mi.addOnAction {
                flgDrag = false
                flgWin = false
            }
        }


        val invoker = ev.getComponent()
        val ownerWindow = WidgetLookup.findOwner(invoker)

        // The menu opens at the event's coordinates relative to the window that owns the clicked
        // component.
        menuRoot.showAtEventOffset(ownerWindow, ev.x, ev.y)
    }

    /**
     * flag true rebuilds the whole palette; either way deformers are updated and the tree
     * selection is resynced, since rows may have changed.
     */
    private fun refreshAfterChange(flag: Boolean) {
        host.refresh(updateAll = flag)
        host.pack.updateManager.updateDeformer()
        syncSelectionFromUpdateManager()
    }


    /**
     * Collects the children of every selected source, removes duplicates through a set, and offers
     * show, hide, lock and unlock for them. The submenu is enabled only with at least two distinct
     * children; each item is enabled only when at least one child would change.
     */
    private fun buildContextMenu(selectedList: List<ACParameterControllableSource>): CMenu {
        // --- サブメニュー: 子要素表示切替 ---
        val subMenu: CMenu = CMenu(
            Messages.translate("CUB3-4353")
        )
        val allChildren: ArrayList<ACParameterControllableSource> =
            ArrayList<ACParameterControllableSource>()
        for (selected in selectedList) {
            allChildren.addAll(ParameterVisibilityController.getChildSources(selected))
        }
        val uniqueChildren: Set<ACParameterControllableSource> = allChildren.toSet()
        subMenu.setEnabled(uniqueChildren.size > 1)

        with(subMenu) {
            +createToggleMenuItem(
                uniqueChildren,
                selectedList,
                Messages.translate("CUB3-2806"),
                { !it.isVisible },
                { it.isVisible = true },
            ) { host.modelingDocument?.saveVisibleMap() }
            +createToggleMenuItem(
                uniqueChildren,
                selectedList,
                Messages.translate("CUB3-2807"),
                { it.isVisible },
                { it.isVisible = false },
            ) { host.modelingDocument?.saveVisibleMap() }
            +CSeparatorMenuItem()
            +createToggleMenuItem(
                uniqueChildren,
                selectedList,
                Messages.translate("CUB3-2808"),
                { !it.isLocked },
                { it.isLocked = true },
            )
            +createToggleMenuItem(
                uniqueChildren,
                selectedList,
                Messages.translate("CUB3-2809"),
                { it.isLocked },
                { it.isLocked = false },
            )
        }
        return subMenu
    }

    /**
     * On action, beforeAction runs once (the show and hide items save the visible map there),
     * action runs on every child, the palette refreshes without a full rebuild, and the inspector
     * is reset to the GUIDs of the original selection rather than to the children.
     */
    private fun createToggleMenuItem(
        children: Set<ACParameterControllableSource>,
        selection: List<ACParameterControllableSource>,
        label: String,
        checker: (ACParameterControllableSource) -> Boolean,
        action: (ACParameterControllableSource) -> Unit,
        beforeAction: (() -> Unit)? = null
    ): CMenuItem {
        val item = CMenuItem(label)
        item.setEnabled(children.any { checker(it) })
        item.addOnAction {
            beforeAction?.invoke()
            for (child in children) {
                action(child)
            }
            refreshAfterChange(false)
            val guids = ArrayList<Guid>()
            for (source in selection) {
                guids.add(source.guid)
            }
            updateInspectorSelection(guids)
        }
        return item
    }


    /**
     * Selects the descendants of each given part, not the parts themselves, in one undoable edit.
     * Expanded rows are saved first, because rows must be expanded for findRowIndex and
     * getPathForRow to reach the children. When auto-expand is off, the tree is afterwards
     * collapsed and only the saved rows are re-expanded. Without a main edit mode nothing happens
     * beyond the debug log.
     */
    private fun selectPartsList(items: List<CPartSource>, partsOnly: Boolean = false) {
        logEvent("selectAllBySelectedParts")

        val view = host.pack.currentViewContext as? CEViewContext_ModelingView
        val modeling = view?.doc?.currentEditMode as? CModelingEditMode_Main
        val edit: GroupUndo? = modeling?.beginEdit(Messages.translate("CUB3-0540"))
        edit?.addSelectionEdit()

        if (modeling != null) {
            modeling.selector.clearSelection()
            selectedNodeList.clear()

            val expandedIds = host.saveExpandedRows()

            for (item in items) {
                val row = host.findRowIndex(item.guid)
                tree.expandRow(row)
                selectChildrenRecursive(modeling, partsOnly, item)
            }

            modeling.endEditDefault()

            val inspector = host.pack.selectionForInspector

            val sourceList = ArrayList<ACParameterControllableSource>()
            for (n in selectedNodeList) {

                sourceList.add(n.source)
            }
            // The inspector receives the same nodes that were selected, in the order they were
            // visited.
            inspector.setSelections(sourceList)

            host.pack.repaintCanvas()
            host.pack.updateParameter()
            host.pack.updateManager.updateSelectionBySelectorSelected(this)

            syncSelectionFromUpdateManager()
            host.pack.updateDeformerPalette()

            if (!host.isAutoExpand()) {
                // Walks row indices from 0 and collapses each one; collapsing row i hides its
                // descendants, so index i+1 reaches the next remaining row. The loop stops once
                // the index passes the current row count.
                for (i in 0 until 1301) {
                    host.treeTable.jTree.collapseRow(i)
                    if (i > host.treeTable.jTree.getRowCount()) {
                        break
                    }
                }
                host.expandMatchingRows(expandedIds)
                restoreActiveTreeSelection()
            }
            logTimed("selectAllBySelectedParts") {
            }
        }
    }

    /**
     * Child parts are always expanded, selected, listed and recursed into, whatever partsOnly is.
     * Other children are considered only when partsOnly is false.
     */
    private fun selectChildrenRecursive(
        editMode: CModelingEditMode_Main,
        partsOnly: Boolean,
        root: CPartSource
    ) {
        for (child in root.children) {
            if (child is CPartSource) {
                tree.expandRow(host.findRowIndex(child.guid))
                editMode.selector.addSelected(child.id!!)
                selectedNodeList.add(
                    tree.getPathForRow(host.findRowIndex(child.guid))
                        .lastPathComponent as PartsTreeNode
                )
                selectChildrenRecursive(editMode, partsOnly, child)
                continue
            }
            if (!partsOnly) {
                // selectable is false only when that type's filter is off and isMoveAllowed is
                // true. Example: a mesh with the art mesh filter off and a matching row filter is
                // skipped, while the same mesh with the filter on is selected. Glue is always
                // selectable, and any other type throws.
                val selectable = when (child) {
                    is CArtMeshSource -> if (!host.isArtMeshFilterOn() && isMoveAllowed(child)) {
                            false
                        } else {
                            true
                        }

                    is CArtPathSource -> if (!host.isArtPathFilterOn() && isMoveAllowed(child)) {
                            false
                        } else {
                            true
                        }

                    is CWarpDeformerSource -> if (!host.isWarpFilterOn() && isMoveAllowed(child)) {
                            false
                        } else {
                            true
                        }

                    is CRotationDeformerSource -> if (!host.isRotationFilterOn() && isMoveAllowed(child)
                        ) {
                            false
                        } else {
                            true
                        }

                    is CGlueSource -> true
                    else -> {
                        throw IllegalStateException("illegal state")
                    }
                }
                if (selectable) {
                    editMode.selector.addSelected(child.id!!)
                    // A selectable child without a visible row is added to the selector but not to
                    // selectedNodeList.
                    val row = host.findRowIndex(child.guid)
                    if (row != -1) {
                        selectedNodeList
                            .add(tree.getPathForRow(row).lastPathComponent as PartsTreeNode)
                    }
                }
            }
        }
    }

    /**
     * True only when row filtering is enabled, the item is not a part, and the item matches the
     * host's row filter.
     */
    private fun isMoveAllowed(item: ACParameterControllableSource): Boolean {
        if (host.isFilterEnabled() && item !is CPartSource) {
            return host.isRowFilterMatch(item)
        }
        return false
    }

    /**
     * Hands null to the table model for the pressed cell; called when a drag starts and on a
     * release without a drag.
     */
    private fun clearCellValue(rowIdx: Int, colIdx: Int) {
        table.setValueAt(null, rowIdx, colIdx)
    }

    /**
     * Only left-button drags are handled. Repaints and deformer updates are scheduled 50 ms later
     * under a fixed key rather than run on each event. Once the press and the current point are in
     * the same column, column 0 copies the pressed item's visibility onto the row under the
     * pointer and column 1 copies its lock state. Example: press on a hidden item's column 0 cell
     * and drag down over B and C, and both become hidden.
     */
    override fun mouseDragged(ev: MouseEvent?) {
        logEvent("mouseDragged")
        if (!SwingUtilities.isLeftMouseButton(ev)) {
            return
        }
        UiThreads.invokeLaterOnce(50L, "updateDragOnPartsPalette", true) {
            host.treeTable.repaint()
            host.pack.repaintCanvas()
            host.pack.updateManager.updateDeformer()
        }

        val pt = ev!!.point
        val row: Int = table.rowAtPoint(pt)
        val visibleArea = table.visibleRect
        // Points outside the visible part of the table end the handler early, after the delayed
        // repaint has been scheduled.
        if (!visibleArea.contains(pt)) {
            if (DebugUtil.developerMode) {
                val msg = Messages.translate("CUB3-1238")
                AppLogger.trace(msg)
            }
            return
        }

        val path = tree.getPathForRow(row)
        val node = path.lastPathComponent as PartsTreeNode
        val dragItem = node.item

        // If the press did not record a node, the first dragged-over node becomes the source whose
        // state is copied.
        val startNode = selectedNode ?: node
        selectedNode = startNode
        val selectedItem = startNode.item

        if (!dragOn) {
            val firstPoint = firstPressScrPoint
            // The reference point is taken at the first drag event; the distance to it decides
            // dragOn, and the pressed cell's value is cleared at the moment the threshold is
            // crossed.
            if (firstPoint == null) {
                firstPressScrPoint = ev.locationOnScreen
            } else if (firstPoint.distance(ev.locationOnScreen) >= CLICK_THRES_HOLD) {
                this.clearCellValue(this.selectedRow, this.selectedCol)
                dragOn = true
            }
        }


        if (selectedCol == 0 && table.columnAtPoint(pt) == 0) {
            if (selectedItem is ACParameterControllableSource) {
                val acSelectedItem = node.item as? ACParameterControllableSource
                // The copy happens on every drag event inside column 0, whether or not dragOn is
                // set yet.
                acSelectedItem?.isVisible = selectedItem.isVisible
            }
            if (dragItem is ACParameterControllableSource) {
                // Brings the tree node in line with the item's new visibility so the row paints
                // the change.
                node.setVisible(dragItem.isVisible)
            }
        } else if (selectedCol == 1 && table.columnAtPoint(pt) == 1) {
            if (selectedItem is ACParameterControllableSource) {
                val acSelectedItem = node.item as? ACParameterControllableSource
                acSelectedItem?.isLocked = selectedItem.isLocked
                // Lock changes can affect what the inspector allows, so it is refreshed on each
                // copy.
                host.pack.selectionForInspector
                    .refreshInspector()
            }
            if (dragItem is ACParameterControllableSource) {
                node.setLocked(dragItem.isLocked)
            }
        } else if (selectedCol == 2 && table.columnAtPoint(pt) == 2) {
            // 列2はドラッグで変更しない
        }

        // テーブルのステータスをアップデート
        val model: TreeTableModel = table.model as TreeTableModel
        val row0 = table.rowAtPoint(pt)
        val col = table.columnAtPoint(pt)
        // Only the cell under the pointer is reported as changed, so only that cell repaints
        // immediately.
        model.fireTableCellUpdated(row0, col)

        super.mouseDragged(ev)
    }

    /**
     * Handles a plain press on an already selected node followed by a release without a drag: the
     * selection shrinks to the released row. flgDrag is cleared only when a main edit mode exists;
     * a release below the last row keeps the list unchanged.
     */
    private fun finalizeDragToggle(ev: MouseEvent) {
        if (!dragOn && this.flgDrag) {
            val view = host.pack.currentViewContext as? CEViewContext_ModelingView
            val modelingDoc = view?.doc

            val editMode = modelingDoc?.currentEditMode as? CModelingEditMode_Main
            if (editMode != null) {
                val rowIdx: Int = table.rowAtPoint(ev.point)
                val path = tree.getPathForRow(rowIdx)
                val node = path?.lastPathComponent as? PartsTreeNode
                if (node != null) {
                    selectedNodeList.clear()
                    selectedNodeList.add(node)


                    applySelectionToMainEdit(editMode)
                }

                this.flgDrag = false
                this.logTimed("!dragOn && flgDrag in  mouseReleased") {
                }
            }
        }
    }

    /**
     * On Windows the popup trigger comes with the release, so the menu opens here (after a replay
     * of the press if a menu was already open) and the reset steps below are skipped. Otherwise, a
     * pending Mac menu is shown, any deferred single-selection is applied, a non-drag release
     * applies the click info, the gesture fields are reset, and focus moves to the main view.
     */
    override fun mouseReleased(ev: MouseEvent?) {
        logEvent("mouseReleased")
        val localPoint = ev!!.point

        if (ResourceUtils.isWindows) {
            if (ev.isPopupTrigger()) {
                if (flgWin) {
                    this.mousePressed(ev)
                }

                // pressedShiftCtrl is set by handleDrop; when it is set, the deferred
                // single-selection is applied before the menu opens.
                if (pressedShiftCtrl) {
                    finalizeDragToggle(ev)
                    pressedShiftCtrl = false
                }
                showContextMenu(ev)
                return
            } else {
                flgWin = false
            }
        }

        if (flg) {
            if (pressedShiftCtrl) {
                finalizeDragToggle(ev)
            }
            showContextMenu(ev)
            flg = false
        }

        pressedShiftCtrl = false
        finalizeDragToggle(ev)
        // A plain click (no drag) clears the pressed cell value and applies the click info
        // captured at press time if that info reports a change.
        if (!dragOn) {
            this.clearCellValue(this.selectedRow, this.selectedCol)
            val handle = clickHandle
            if ((handle != null) && handle.isDirty()) {
                ParameterVisibilityController.applyClickInfo(tree, handle)
            }
            host.pack.updateManager.updateDeformer()
        }

        dragOn = false
        firstPressScrPoint = null
        selectedNode = null
        host.pack.repaintCanvas()
        // Focus goes back to the main view so keyboard shortcuts act on the canvas after a palette
        // click.
        host.pack.mainViewPanel.requestFocus()

        host.pack.updateManager.updateSelectionBySelectorSelected(this)

        // Uses the release column, while the later check below uses the stored press column
        // together with the release column.
        val selectedCol = table.columnAtPoint(localPoint)
        when (selectedCol) {
            0, 1 -> {
                if (selectedNodeList.size == 0) {
                    host.treeTable.jTable.clearSelection()
                }
                syncSelectionFromUpdateManager()
                host.treeTable.repaint()
            }

            else -> {}
        }

        // Press and release both in column 1: the bounding box is shown again and marked for
        // redraw.
        if ((this.selectedCol == 1 && table.columnAtPoint(localPoint) == 1)) {
            host.treeTable.repaint()

            val editMode = host.pack.currentEditMode as? CModelingEditMode_Main
            if (editMode != null) {
                editMode.selector.boundingBox_2.setTemporaryHiding(false)
                editMode.selector.boundingBox_2.setDirty()
            }
        }

        super.mouseReleased(ev)
    }

    /**
     * The row under dropPt is the target; its parent node is where items are inserted. Drops onto
     * a selected row, or into a part that lies inside a selected part, are refused with a palette
     * refresh. Selected nodes are sorted by row and nested ones dropped, moved parts are detached
     * from their old parents, and each remaining node is inserted by the remainder y % 22.
     * Everything happens inside one undoable edit, after which the palette, selection, instances
     * and scroll position are restored.
     */
    fun handleDrop(dropPt: Point, doRefresh: Boolean) {
        val row = table.rowAtPoint(dropPt)
        val path = tree.getPathForRow(row)
        val lastobj = path?.lastPathComponent
        val dragNode = lastobj as? PartsTreeNode ?: return
        val dragItem: Any? = dragNode.item

        val dropPath = tree.getPathForRow(row)
        val dropObj = dropPath?.parentPath?.lastPathComponent
        val dropNode = dropObj as? PartsTreeNode ?: return

        val dropItem = dropNode.item as CPartSource
        // Index of the target row's item among its parent's children; used when a moved node is
        // itself the target.
        val dragP = dropItem.children.indexOf(dragItem)

        // 選択中のノード自身の行へのドロップは無視する
        for (n in selectedNodeList) {
            if (host.findRowIndex(n.source.guid) == row) {
                host.pack.updatePartPalette(true)
                return
            }
        }

        val parentSrc = dropNode.source
        if (parentSrc is CPartSource) {
            for (selected in selectedNodeList) {
                val selectSrc = selected.source
                if (selectSrc is CPartSource) {
                    // isAncestorOf counts identity, so dropping beside a row whose parent is a
                    // selected part is refused as well as dropping deeper inside it.
                    if (isAncestorOf(selectSrc, parentSrc)) {
                        val msg = Messages.translate("CUB3-3076")
                        AppLogger.warn(msg + dragItem)
                        host.pack.updatePartPalette(true)
                        return
                    }
                }
            }
        }

        // Sorting by row keeps the moved items in on-screen order, so offset i places them one
        // after another.
        val ordered: List<PartsTreeNode> = selectedNodeList.sortedBy { it: PartsTreeNode -> host.findRowIndex(it.source.guid) }

        // A node whose ancestor is also selected travels with that ancestor and is not moved on
        // its own.
        val filtered = filterOutDescendants(ordered)

        val doc = host.modelingDocument

        if (doc == null) {
            AppLogger.debug("doc is null")
            host.pack.updatePartPalette(true)
            return
        }

        val edit: GroupUndo = doc.currentEditMode.beginEdit(
            Messages.translate("CUB3-0750")
        )

        // Selected parts are detached from their parents before reinsertion, unless the target is
        // a deformer.
        if (dragItem !is ACDeformerSource) {
            for (p in this.rootParts) {
                removeSelectedChildren(filtered, edit, p)
            }
        }

        var i = 0
        while (i < filtered.size) {
            val node = filtered[i]
            val height = tree.preferredSize.height
            val dstSrc = dropNode.item as? CPartSource

            if (dstSrc == null) {
                i++
                continue
            }

            // A drop within 5 pixels of the tree's preferred height or below it appends the node
            // to the root part.
            if (dropPt.y + 5 > height) {
                val rootHandler = host.model.source.rootPart.handler
                val item: ACParameterControllableSource = node.item as ACParameterControllableSource
                edit.plusAssign(rootHandler.addPartChild(item))
            } else if (dragItem == node.item) {
                dstSrc.handler.addPartChild(node.source, dragP)
            } else if (dragItem is CPartSource) {
                if (node.item is CPartSource) {
                    // Example for a part target: y = 57 leaves 13, inside 10..18, so the node goes
                    // into the target at index i; y = 66 leaves 0, so it goes before the target; y
                    // = 85 leaves 19, so it goes after the target at index +1+i, where i keeps
                    // several nodes in order.
                    val subY = dropPt.y % 22
                    if (subY in 10..18) {
                        edit.plusAssign(dragItem.handler.addPartChild(node.source, i))
                    } else if ((dropPt.y % 22) < 10) {
                        var idx = -1
                        for (j in rootParts.indices) {
                            // When the target is a top-level part, positions come from rootParts
                            // and insertion goes into the root part rather than into dstSrc.
                            if (rootParts.get(j).id == dragItem.id) {
                                idx = j
                                break
                            }
                        }
                        if (idx != -1) {
                            val rootPart = host.model.source.rootPart
                            val handler1 = rootPart.handler
                            val item = node.item as CPartSource

                            edit.plusAssign(
                                handler1.addPartChild(
                                    item,
                                    rootParts.indexOf(dragItem)
                                )
                            )
                        } else {
                            val indexInParent = dstSrc.children.indexOf(dragItem)


                            edit.plusAssign(dstSrc.handler.addPartChild(node.source, indexInParent))
                        }
                    } else {
                        var idx = -1
                        for (j in rootParts.indices) {
                            if (rootParts.get(j).id == dragItem.id) {
                                idx = j
                                break
                            }
                        }
                        if (idx != -1) {
                            val rootPart = host.model.source.rootPart
                            val handler1 = rootPart.handler
                            val item = node.item as CPartSource


                            edit.plusAssign(
                                handler1.addPartChild(
                                    item,
                                    rootParts.indexOf(dragItem) + 1 + i
                                )
                            )
                        } else {
                            val indexInParent = dstSrc.children.indexOf(dragItem)


                            edit.plusAssign(dstSrc.handler.addPartChild(node.source, indexInParent + 1 + i))
                        }
                    }
                } else if ((dropPt.y % 22) < 10) {
                    val indexInParent = dstSrc.children.indexOf(dragItem)


                    edit.plusAssign(dstSrc.handler.addPartChild(node.source, indexInParent))
                } else if ((dropPt.y % 22) < 18) {
                    edit.plusAssign(dragItem.handler.addPartChild(node.source, i))
                } else {
                    val indexInParent = dstSrc.children.indexOf(dragItem)

                    edit.plusAssign(dstSrc.handler.addPartChild(node.source, indexInParent + 1 + i))
                }
            } else if (dragItem is ACDeformerSource) {
                val deformerIndex = dstSrc.children.indexOf(dragItem)
                // Deformer target: a remainder below 10 inserts before it and 18 or more inserts
                // after it; the middle band retargets the moved item to this deformer instead of
                // moving it.
                if ((dropPt.y % 22) < 10) {
                    edit.plusAssign(dstSrc.handler.addPartChild(node.source, deformerIndex))
                } else if ((dropPt.y % 22) >= 18) {
                    edit.plusAssign(dstSrc.handler.addPartChild(node.source, deformerIndex + 1 + i))
                } else {
                    // 行の中央へのドロップはターゲットデフォーマの変更
                    val item = node.item as? ACParameterControllableSource
                    if (item != null) {
                        // Retargeting is skipped when the item is the deformer itself, when the
                        // deformer's target chain already contains the item, or when the item is
                        // neither drawable nor deformer.
                        if (item.id != dragItem.id
                            && !isDeformerTargetCycle(node, dragItem.targetDeformerGuid)
                            && isDrawableOrDeformer(item)
                        ) {
                            applyDeformerCommand(item, dragItem.guid, edit)
                        }
                    }
                }
            } else {
                val otherIndex = dstSrc.children.indexOf(dragItem)


                // Any other target: a remainder of 11 or less inserts before it, anything larger
                // inserts after it.
                if ((dropPt.y % 22) <= 11) {
                    edit.plusAssign(dstSrc.handler.addPartChild(node.source, otherIndex))
                } else {
                    edit.plusAssign(dstSrc.handler.addPartChild(node.source, otherIndex + 1 + i))
                }
            }
            i++
        }

        // Undo and redo of this edit rebuild the part palette so rows match the restored
        // hierarchy.
        edit.addUndoRedoListener {
            host.pack.updatePartPalette(true)
        }


        doc.currentEditMode.endEditDefault()

        host.pack.updatePartPalette(true)

        val inspector = host.pack.selectionForInspector

        val sourceList = ArrayList<ACParameterControllableSource>()
        for (n in selectedNodeList) {
            sourceList.add(n.source)
        }
        inspector.setSelections(sourceList)

        host.pack.updateInspector()

        // Marks that a drop happened, so the next release runs finalizeDragToggle before clearing
        // the flag.
        pressedShiftCtrl = true

        // The palette rebuild can move the viewport, so the scroll position is read before and
        // written back at the end.
        val scrollX = host.paletteView.jScrollPane.getViewport().getViewPosition().x
        val scrollY = host.paletteView.jScrollPane.getViewport().getViewPosition().y


        val guidList = host.pack.updateManager.selectionGuidList

        // Selected GUIDs without a visible row after the rebuild are skipped.
        for (guid in guidList) {
            val rowIdx = host.findRowIndex(guid)
            if (rowIdx == -1) {
                continue
            }
            host.mouseHandler?.table?.addRowSelectionInterval(rowIdx, rowIdx)
        }
        host.treeTable.revalidate()

        val root = host.modelSource

        if (root != null) {
            root.updateModelInstances()
        }
        host.pack.updateDeformerPalette(true)
        EditorHost.update()

        host.paletteView.jScrollPane.getViewport().setViewPosition(Point(scrollX, scrollY))

        host.paletteView.jScrollPane.repaint()
    }

    /**
     * Drop feedback is turned on when the hovered row is a part, or a deformer while at least one
     * selected item is drawable or a deformer; the table is repainted either way.
     */
    fun updateHover(pt: Point) {
        val row: Int = table.rowAtPoint(pt)
        val path = tree.getPathForRow(row)
        val node = path.lastPathComponent as PartsTreeNode
        val dragItem = node.item
        var all = false

        if (dragItem is ACDeformerSource) {
            var any = false
            for (n in selectedNodeList) {
                val st = n.item
                val stDs = st as? ACParameterControllableSource
                if (isDrawableOrDeformer(stDs)) {
                    any = true
                    break
                }
            }
            all = any
        }
        if (dragItem is CPartSource) {
            all = true
        }

        if (all) {
            val treeCellRenderer = tree.getCellRenderer() as PartsTreeCellRenderer
            treeCellRenderer.setDropPoint(pt)
            val treeRenderer = tree.getCellRenderer() as PartsTreeCellRenderer
            treeRenderer.setDropActive(true)
        }
        table.repaint()
    }


    /**
     * Changes the target deformer of selectedItem inside the given edit. Outside the main modeling
     * mode a notice is shown and UnsupportedOperationException is thrown, which leaves
     * handleDrop's loop with the edit still open. When the document is not a modeling document, or
     * cmd_deformer is null, nothing happens.
     */
    fun applyDeformerCommand(
        selectedItem: ACParameterControllableSource,
        deformerGuid: CDeformerGuid,
        edit: GroupUndo
    ) {
        val model = this.host.model
        val doc = host.pack.currentDoc as? CModelingDocument
        if (doc != null) {
            val modeling =
                doc.currentEditMode as? CModelingEditMode_Main

            if (modeling == null) {
                val message =
                    "現在の編集モードでは変更出来ません"
                UUOption.showNotice(Messages.identity(message))
                throw UnsupportedOperationException(
                    Messages.identity("not implemented : キャンセル出来るように拡張する必要があります")
                )
            }

            modeling.cmd_deformer?.applyTargetDeformer(
                model,
                selectedItem,
                deformerGuid,
                edit
            )
        }
    }

    /**
     * Passes the GUIDs of the selected nodes and the document's instance GUID to the parameter
     * mover; does nothing outside the modeling view.
     */
    private fun refreshPalette() {
        val mover = PaletteHelper.ParameterMover
        val view = host.pack.currentViewContext
        if (view !is CEViewContext_ModelingView) {
            return
        }

        val guidList: MutableList<CParameterControllableGuid> = ArrayList()
        for (info in selectedNodeList) {
            guidList.add(info.source.guid)
        }

        mover.setParameters(guidList, view.doc.fileContentInstanceGuid)
    }

    /**
     * Debug-only event trace: a size mismatch with the selector is logged as an error, and
     * showAfter prints both sizes whether or not they match.
     */
    fun logEvent(tag: String, showAfter: Boolean = false) {
        if (DebugUtil.DebugFlags.treeTableDebug) {
            AppLogger.debug("debug_event_message $tag")
            val view = host.pack.currentViewContext as? CEViewContext_ModelingView
            val doc = view?.doc
            val editMode = doc?.currentEditMode as? CModelingEditMode_Main
            if (editMode == null) {
                return
            }


            if (selectedNodeList.size != editMode.selector.selected.size) {
                AppLogger.debug("error!!")
                AppLogger.debug("selectedNodeList.size : " + selectedNodeList.size)
                AppLogger.debug("selector.selected.size : " + editMode.selector.selected.size)
            }

            if (showAfter) {
                AppLogger.debug("selectedNodeList.size : " + selectedNodeList.size)
                AppLogger.debug("selector.selected.size : " + editMode.selector.selected.size)
            }
        }
    }

    /**
     * Moves parameters in the modeling view with row d as the target; rows outside 0 until
     * rowCount are ignored. The callback makes the moved nodes the selection, then drops them at
     * row d through handleDrop.
     */
    private fun selectRow(d: Int) {
        val pack = host.pack
        val view = pack.currentViewContext
        if (view !is CEViewContext_ModelingView) {
            return
        }
        val doc = view.doc ?: return
        val editMode = doc.currentEditMode as? CModelingEditMode_Main ?: return

        val mover = PaletteHelper.ParameterMover
        if (d < 0 || d >= table.rowCount) {
            return
        }
        mover.moveParameters(
            doc, tree, d, { (it as PartsTreeNode).source }, { nodes ->
                val list = ArrayList<PartsTreeNode>()
                for (node in nodes) {
                    if (node is PartsTreeNode) {
                        list.add(node)
                    }
                }
                CollectionUtil.replaceContents(
                    selectedNodeList,
                    list
                )

                applySelectionToMainEdit(editMode)

                // A zero-sized cell rectangle means row d has no layout, so the drop is skipped.
                val pixel = table.getCellRect(d, 0, false)
                if (pixel.width == 0 || pixel.height == 0) {
                    return@moveParameters
                }

                val node = tree.getPathForRow(d)?.lastPathComponent as? PartsTreeNode
                    ?: return@moveParameters
                val point: Point
                // The point is centred across the table; a part gets the row's vertical centre,
                // other rows get the top edge. Example: a row at y = 88 with height 20 gives 98
                // for a part, remainder 10, dropped inside; a mesh gets 88, remainder 0, inserted
                // before.
                if (node.source is CPartSource) {
                    point = Point(table.width / 2, pixel.y + pixel.height / 2)
                } else {
                    point = Point(table.width / 2, pixel.y)
                }

                this.handleDrop(point, false)

                val mgr = pack.updateManager
                mgr.updatePart()
                mgr.updateDeformer()
                mgr.updateInspector()
            })

    }

    /**
     * True when this part has children and its row is collapsed, or when that holds for any nested
     * part.
     */
    private fun isAnyCollapsed(src: CPartSource): Boolean {
        val rowIdx = host.findRowIndex(src.guid)
        val collapsed = tree.isCollapsed(rowIdx)
        if (collapsed && src.children.isNotEmpty()) {
            return true
        }
        for (child in src.children) {
            if (child is CPartSource) {
                if (isAnyCollapsed(child)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Expands the parent before recursing so the children's rows exist when findRowIndex looks
     * them up.
     */
    private fun expandRecursive(src: CPartSource) {
        tree.expandRow(host.findRowIndex(src.guid))
        for (child in src.children) {
            if (child is CPartSource) {
                expandRecursive(child)
            }
        }
    }

    /**
     * Checks every child's row, not only parts, so an expanded deformer row also counts; nested
     * parts are searched recursively.
     */
    private fun isAnyExpanded(src: CPartSource): Boolean {
        for (child in src.children) {
            val rowIdx = host.findRowIndex(child.guid)
            val expanded = tree.isExpanded(rowIdx)
            if (expanded) {
                return true
            }
            if (child is CPartSource) {
                if (isAnyExpanded(child)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Collapses the deepest rows first, while they are still visible to findRowIndex, then each
     * child's own row; the row of src itself stays as it is.
     */
    private fun collapseRecursive(src: CPartSource) {
        for (child in src.children) {
            if (child is CPartSource) {
                collapseRecursive(child)
            }
            tree.collapseRow(host.findRowIndex(child.guid))
        }
    }

    /**
     * Walks the target-deformer chain starting at targetDeformerGuid up to the root deformer id
     * and reports whether the node's own id appears. Example: if deformer R targets D and D is
     * dragged onto R's chain, D's id is found and true is returned. A missing object or source
     * anywhere ends the walk with false.
     */
    private fun isDeformerTargetCycle(
        node: PartsTreeNode,
        targetDeformerGuid: Guid?
    ): Boolean {
        val item = node.item
        val id = (item as ACParameterControllableSource).id

        val targetItem = host.model.getObject(targetDeformerGuid) ?: return false

        var source: ACParameterControllableSource = targetItem.source ?: return false

        while (source.id != CDeformerId.root) {
            if (source.id == id) {
                return true
            }

            val targetDeformer =
                host.model.getObject(source.targetDeformerGuid) ?: return false
            source = targetDeformer.source ?: return false
        }

        return false
    }

    /** After the parts' states changed: the palette is built again ([refresh]) or only repainted. */
    fun setPendingDragAndRefresh(refresh: Boolean) {
        // Does nothing when the host has no tree table view.
        host.treeTableView?.let { PartsTreeTableView.setPendingDragAndRefresh(it, refresh) }
    }

    /** Makes the selected rows the selection of the modeling view. */
    fun syncSelectionFromTree() {
        host.treeTableView?.syncSelectionFromTree()
    }

    /** Opens the row of [src] and of every part in it. */
    fun expandSourceRecursive(src: CPartSource) = expandRecursive(src)

    /** Closes the rows of the parts in [src] (deepest first). */
    fun collapseSourceRecursive(src: CPartSource) = collapseRecursive(src)

    companion object {
        /** Shows or hides [part] and everything in it. */
        fun setPartState(part: CPartSource, visible: Boolean) {
            // Unlike the recursive helper, the part's own flag is set first.
            part.isVisible = visible
            setVisibleRecursive(part, visible)
        }

        /** Locks or unlocks [part] and everything in it (with [partsOnly], only the parts in it). */
        fun setLockedRecursiveStatic(part: CPartSource, locked: Boolean, partsOnly: Boolean) {
            // The part's own lock flag is set before its descendants.
            part.isLocked = locked
            setLockedRecursive(part, locked, partsOnly)
        }

        // Held in the companion, so one value is shared by every handler instance; handleDrop sets
        // it and mouseReleased consumes and clears it.
        private var pressedShiftCtrl = false

        /**
         * ソース型のフィルター。DrawableSourceとDeformerSourceのどちらかかを判定する。
         */
        fun isDrawableOrDeformer(source: ACParameterControllableSource?): Boolean {
            return (source is ACDrawableSource) || (source is ACDeformerSource)
        }

        // True when any descendant's visibility differs from val. With partsOnly only parts are
        // compared, but the search still descends through every nested part. Example: P holds mesh
        // M (hidden) and part Q (visible); asking for true finds M unless partsOnly is set.
        private fun checkSubtreeFor(parent: CPartSource, `val`: Boolean, partsOnly: Boolean = false): Boolean {
            for (child in parent.children) {
                if (partsOnly) {
                    if (child is CPartSource
                        && child.isVisible != `val`
                    ) {
                        return true
                    }
                } else {
                    if (child.isVisible != `val`) {
                        return true
                    }
                }

                if (child is CPartSource) {
                    if (checkSubtreeFor(child, `val`, partsOnly)) {
                        return true
                    }
                }
            }
            return false
        }

        // Sets every descendant, or with partsOnly every nested part, to val; the parent's own
        // flag is not touched.
        private fun setVisibleRecursive(parent: CPartSource, `val`: Boolean, partsOnly: Boolean = false) {
            for (child in parent.children) {
                if (partsOnly) {
                    if (child is CPartSource) {
                        child.isVisible = `val`
                    }
                } else {
                    child.isVisible = `val`
                }

                if (child is CPartSource) {
                    setVisibleRecursive(child, `val`, partsOnly)
                }
            }
        }

        // True when any descendant's lock state differs from val, so false finds locked items and
        // true finds unlocked ones; partsOnly limits the comparison to parts, as in
        // checkSubtreeFor.
        private fun hasUnlockedDescendant(parent: CPartSource, `val`: Boolean, partsOnly: Boolean = false): Boolean {
            for (child in parent.children) {
                if (partsOnly) {
                    if (child is CPartSource
                        && child.isLocked != `val`
                    ) {
                        return true
                    }
                } else {
                    if (child.isLocked != `val`) {
                        return true
                    }
                }

                if (child is CPartSource) {
                    if (hasUnlockedDescendant(child, `val`, partsOnly)) {
                        return true
                    }
                }
            }
            return false
        }

        // Sets the lock flag on every descendant, or only on nested parts with partsOnly; the
        // parent itself is left unchanged.
        private fun setLockedRecursive(parent: CPartSource, `val`: Boolean, partsOnly: Boolean = false) {
            for (child in parent.children) {
                if (partsOnly) {
                    if (child is CPartSource) {
                        child.isLocked = `val`
                    }
                } else {
                    child.isLocked = `val`
                }
                if (child is CPartSource) {
                    setLockedRecursive(child, `val`, partsOnly)
                }
            }
        }

        // Compares by identity along the parent chain, and a part counts as its own ancestor; a
        // null current ends the climb with false.
        private fun isAncestorOf(
            potentialAncestor: CPartSource,
            current: CPartSource?
        ): Boolean {
            if (current == null) {
                return false
            }

            if (potentialAncestor === current) {
                return true
            }

            val parent = current.parent
            return isAncestorOf(potentialAncestor, parent)
        }

        // Strict check: walks src's parents by identity and reports whether any of them is the
        // source of a node in the list.
        private fun isAncestorInList(
            nodes: List<PartsTreeNode>,
            src: ACParameterControllableSource
        ): Boolean {
            val parent = src.parent
            if (parent == null) {
                return false
            }
            for (node in nodes) {
                if (node.source === parent) {
                    return true
                }
            }
            return isAncestorInList(nodes, parent)
        }

        // Keeps input order. Example: [P, M inside P, Q] gives [P, Q], since M moves together with
        // P.
        private fun filterOutDescendants(src: List<PartsTreeNode>): List<PartsTreeNode> {
            val result = ArrayList<PartsTreeNode>()
            for (node in src) {
                if (!isAncestorInList(src, node.source)) {
                    result.add(node)
                }
            }
            return result
        }

        // Detaches the selected parts found anywhere under parent, collecting each level's matches
        // first and removing them after the loop so the children list is not changed while it is
        // being iterated. Non-part children are never removed here, and every removal is added to
        // edit.
        private fun removeSelectedChildren(
            nodes: List<PartsTreeNode>,
            edit: GroupUndo,
            parent: CPartSource
        ) {
            val children = parent.children

            run {
                val removeList = ArrayList<ACParameterControllableSource>()
                for (child in children) {
                    var match = false
                    for (node in nodes) {
                        if (node.source === child) {
                            match = true
                            break
                        }
                    }
                    if (match && child is CPartSource) {
                        removeList.add(child)
                    }
                    if (child is CPartSource) {
                        removeSelectedChildren(nodes, edit, child)
                    }
                }

                for (rc in removeList) {
                    edit.plusAssign(parent.handler.removePartChild(rc))
                }
            }
        }
    }
}
