package com.telvifen.cubism.view.palette.timeline.Utils

import app.text.Messages
import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Linked
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.doc.animation.movie.track.TrackSelection
import com.telvifen.cubism.doc.animation.movie.track.resource.ACResource_File
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.palette.timeline.insidePanel.ARowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.ARowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.Updatable
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.AAttributeRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.AAttributeRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.CombinedAttributeRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.ParameterFolderRowPanel
import com.telvifen.type.Guid
import com.telvifen.type.CPoint
import com.telvifen.type.CTrackGuid
import com.telvifen.ui.CPainter
import com.telvifen.ui.control.CSlidableFloat
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.undo.GroupUndo
import com.telvifen.util.SwingTaskRunner
import com.telvifen.util.UUOption
import java.awt.Color
import java.awt.GradientPaint
import java.io.File

/**
 * Operations of the timeline palette on its rows: selection of rows and keys, edits (undo steps)
 * of the header, refreshes and the resources of the scene.
 *
 * Rows are selected by their order numbers ([ARowEditPanel.orderNumber]); a key selection is a frame
 * range on a range of rows (kept in [TimelineState]).
 */
object TimelineUtils {
    /**
     * Returns the object itself, so callers that hold an instance share this one state.
     */
    val instance get() = this

    // ------------------------------------------------------------------ refresh

    fun refresh() = TimelineState.refresh()

    /**
     * The argument is not read; every call refreshes the whole timeline.
     */
    fun refreshTimeline(timeline: Any? = null) = TimelineState.refresh()

    /** Lays out the rows again (rows opened, closed or hidden). */
    fun refreshLayout() = TimelineState.updateLayout(false, true)

    /** Numbers and lays out the rows again and updates their values. */
    fun refreshRows() {
        // With no active timeline there are no rows to number, and the palette is left alone.
        if (!TimelineState.isTimelineActive()) return
        // Rows are numbered before the refresh, so the refresh sees the new order numbers.
        TimelineState.palette.updateTrackRows()
        TimelineState.refresh()
    }

    fun rebuildPanels() = refreshRows()

    fun repaintRows() = TimelineState.refreshView()

    /** The keys changed: the key rows and the graph editor are drawn again. */
    fun refreshKeys() {
        TimelineState.refreshView()
        TimelineState.palette.graphEditor.updateGraphEditor()
    }

    /** A value changed in a row: the scene shows it. */
    fun notifyValueChanged() = TimelineState.refresh(modelState = true, frameChanged = true, recStateChanged = false, needComePanelSelect = false, updateRows = false)

    /**
     * Nesting depth of beginRowUpdate calls; only the outermost endRowUpdate lays out.
     */
    private var rowUpdateDepth = 0

    /** Rows are opened or activated between this and [endRowUpdate]; the layout follows once. */
    fun beginRowUpdate() {
        rowUpdateDepth++
    }

    fun endRowUpdate() {
        // An unmatched end keeps the depth at zero and still lays the rows out once.
        if (rowUpdateDepth > 0) rowUpdateDepth--
        if (rowUpdateDepth == 0) refreshLayout()
    }

    /** Forgets the key positions kept for the drag of a row before rows are laid out anew. */
    fun clearAllReservations() {
        DragFrameGuide.clear(false)
    }

    // ------------------------------------------------------------------ rows

    /** The edit rows of the attributes, top to bottom. */
    fun getAttributeRowPanels(): List<AAttributeRowEditPanel> =
        TimelineState.rowEditPanels().filterIsInstance<AAttributeRowEditPanel>()

    /** The edit row of [trackSource] (its order number and the last one of its children). */
    fun findRowPanel(trackSource: ICMvTrack_Source): RowRange? {
        // Null when the track has no row or its row has no paired edit row.
        val row = TimelineState.palette.findRowPanel(trackSource)?.pairEditRowPanel ?: return null
        return RowRange(row.orderNumber, row.getLastChildOrderNumber())
    }

    /** Order numbers of a row and of its last child row. */
    class RowRange(private val orderNumber: Int, private val lastChildOrderNumber: Int) {
        fun getOrderNumber(): Int = orderNumber
        fun getLastChildOrderNumber(): Int = lastChildOrderNumber
    }

    /** True when the row [orderNumber] is in the rows of the key selection. */
    fun isSelectedRow(orderNumber: Int): Boolean {
        // No start order means there is no key selection. A missing end means the single row at
        // the start.
        val start = TimelineState.getSelectionStartOrder() ?: return false
        val end = TimelineState.getSelectionEndOrder() ?: start
        // Min and max let a selection dragged upward (start 5, end 2) still cover rows 2..5.
        return orderNumber in minOf(start, end)..maxOf(start, end)
    }

    /** True when the keys of the row [orderNumber] can be selected (the row is shown). */
    fun isVisibleFrame(orderNumber: Int): Boolean =
        isSelectedRow(orderNumber) && TimelineState.rowEditPanels().any { it.orderNumber == orderNumber && it.isShowing }

    /** True when the first attribute of a combined row ([orderNumber]) is selected. */
    fun includesMainAttr(orderNumber: Int): Boolean =
        TimelineState.selectedRowEditPanels.any { it.orderNumber == orderNumber } || isSelectedRow(orderNumber)

    // ------------------------------------------------------------------ selection of rows

    /** Drops the selection of rows and keys. */
    fun clearSelection() {
        // Copies are iterated, so the lists may change inside the loop; they are cleared
        // afterwards anyway.
        for (row in TimelineState.selectedAttrRowPanels.toList()) row.unSelect()
        for (row in TimelineState.selectedRowEditPanels.toList()) setRowSelected(row, false)
        TimelineState.selectedAttrs.clear()
        TimelineState.selectedAttrRowPanels.clear()
        TimelineState.selectedRowEditPanels.clear()
        TimelineState.clearKeySelection()
        clearKeys()
    }

    /** Selects the rows [startOrder]..[endOrder] (adding to the selection with [add]). */
    fun selectRange(startOrder: Int, endOrder: Int, add: Boolean = false) {
        // Without add, the earlier selection of rows and keys is dropped first.
        if (!add) clearSelection()
        val range = minOf(startOrder, endOrder)..maxOf(startOrder, endOrder)
        for (row in TimelineState.attributeRowPanels) {
            // Attribute rows select themselves. Attribute edit rows are left out of the loop
            // below, so they are not held in both lists.
            if (row.editRow.orderNumber in range && !TimelineState.selectedAttrRowPanels.contains(row)) row.select()
        }
        for (row in TimelineState.rowEditPanels()) {
            if (row.orderNumber in range && row !is AAttributeRowEditPanel && !TimelineState.selectedRowEditPanels.contains(row)) {
                TimelineState.selectedRowEditPanels.add(row)
                setRowSelected(row, true)
            }
        }
        // Stored in order, so the start is never after the end.
        TimelineState.setSelectionStartOrder(range.first)
        TimelineState.setSelectionEndOrder(range.last)
        updateSelection()
    }

    /** Selects the keys [startKey]..[endKey] on the rows [startOrder]..[endOrder]. */
    fun selectRange(startKey: Int, endKey: Int, startOrder: Int, endOrder: Int) {
        // Stored as given, not ordered; readers order them with min and max. The anchor is set to
        // the start corner.
        TimelineState.setSelectionStartKey(startKey)
        TimelineState.setSelectionEndKey(endKey)
        TimelineState.setSelectionStartOrder(startOrder)
        TimelineState.setSelectionEndOrder(endOrder)
        TimelineState.setAnchorKey(startKey)
        TimelineState.setAnchorOrder(startOrder)
        updateSelectedKeys()
    }

    /** Drops the rows [startOrder]..[endOrder] from the selection. */
    fun deselectRange(startOrder: Int, endOrder: Int) {
        val range = minOf(startOrder, endOrder)..maxOf(startOrder, endOrder)
        for (row in TimelineState.selectedAttrRowPanels.toList()) if (row.editRow.orderNumber in range) row.unSelect()
        for (row in TimelineState.selectedRowEditPanels.toList()) {
            if (row.orderNumber in range) {
                TimelineState.selectedRowEditPanels.remove(row)
                setRowSelected(row, false)
            }
        }
        updateSelection()
    }

    /**
     * Only rows that are RowSelectable show the state, but every row is repainted.
     */
    private fun setRowSelected(row: ARowEditPanel, selected: Boolean) {
        (row as? com.telvifen.cubism.view.palette.timeline.insidePanel.RowSelectable)?.setRowSelected(selected)
        row.repaint()
    }

    /** The rows show their selection and the graph editor its attributes. */
    fun updateSelection() {
        for (row in TimelineState.attributeRowPanels) row.updateSelectedColor()
        TimelineState.palette.graphEditor.updateGraphEditor()
        TimelineState.refreshView()
    }

    /** Folder rows show the selection of their child rows. */
    fun updateChildSelection() {
        for (folder in TimelineState.parameterFolderRows) folder.update()
        updateSelection()
    }

    /** Selects the attribute row of [attr] (adding it to the selection). */
    fun addSelectedAttr(attr: ICMvAttr) {
        val row = TimelineState.attributeRowPanels.firstOrNull { it.attr === attr } ?: return
        if (!TimelineState.selectedAttrRowPanels.contains(row)) row.select()
        updateSelection()
    }

    /** Selects the row of the parameter [parameterGuid] of the track [trackGuid]. */
    fun selectParameter(trackGuid: CTrackGuid, parameterGuid: Guid) {
        val row = TimelineState.attributeRowPanels.firstOrNull { it.attr.track.guid == trackGuid && it.attr.guid == parameterGuid } ?: return
        (row.parentRowPanel)?.openExpandToTop()
        row.select()
        updateSelection()
    }

    // ------------------------------------------------------------------ keys

    /** The rows take the keys in the key selection as their selected keys. */
    fun updateSelectedKeys() {
        // A missing end falls back to the start. A missing start leaves every row without selected
        // keys. Example: from 10 and to 4 select the row's keys in 4..10.
        val from = TimelineState.selectionFrom()
        val to = TimelineState.selectionTo() ?: from
        for (row in TimelineState.rowEditPanels()) {
            // Every row is cleared first, so rows outside the selection lose keys they held
            // before.
            row.selectedKeys.clear()
            if (from == null || to == null || !isSelectedRow(row.orderNumber)) continue
            val range = minOf(from, to)..maxOf(from, to)
            row.selectedKeys.addAll(row.intensionalKeys.filter { it in range })
        }
        TimelineState.refreshView()
    }

    /** Drops the selected keys of every row. */
    fun clearKeys() {
        if (!TimelineState.isTimelineActive()) return
        for (row in TimelineState.rowEditPanels()) row.selectedKeys.clear()
        TimelineState.refreshView()
    }

    /** The track whose keys a press edits; a press on another track ends the open edit first. */
    fun lockTrack(track: ICMvTrack_Source) {
        val current = TrackEditUtils.currentSource
        // The open edit ends only for a press on another track; pressing the same track keeps it
        // open.
        if (current != null && current !== track && TimelineState.isEditing()) TrackEditUtils.finishEdit()
        TrackEditUtils.currentSource = track
    }

    /** A track was locked: its keys leave the selection. */
    fun handleTrackLocked() {
        clearKeys()
        TimelineState.refresh()
    }

    fun setCurrentTrack(track: ICMvTrack_Source?) {
        TrackEditUtils.currentSource = track
    }

    /** Selects [track] in the scene (the canvas, the inspector and its timeline row show it). */
    fun selectTrack(track: ICMvTrack_Source?) {
        // A null track changes nothing, not even the current track.
        track ?: return
        setCurrentTrack(track)
        TimelineState.refresh(modelState = false)
        track.sceneSource.timelineInfo.updateTrack(track)
        // Without a document or scene edit mode, the canvas and inspector keep their state; the
        // timeline has already been updated.
        val mode = track.sceneSource.document?.sceneEditMode ?: return
        mode.selector.select(TrackSelection(track.handler), false)
        mode.completePack.updateInspector()
        mode.completePack.repaintCanvas()
    }

    /** Shows [model] as the model the inspector and the palettes edit. */
    fun selectModel(model: CModelSource) {
        val pack = TimelineState.getPack()
        pack.updateParameter()
        pack.updatePartPalette()
        pack.updateInspector()
    }

    // ------------------------------------------------------------------ edits of the header

    /** Opens an undo step of the scene settings (markers, workspace; [withTracks]: the keys too). */
    fun beginEdit(withTracks: Boolean) {
        // With no scene, no undo step is opened.
        val scene = TimelineState.currentSceneSource() ?: return
        val undo = GroupUndo("Edit Timeline")
        undo += scene.handler.prepareSceneUndo()
        // The effect undos join the same group, so one undo reverts the scene settings and the
        // keys together.
        if (withTracks) for (track in scene.allTracks) undo += track.handler.prepareEffectUndo()
        TrackEditUtils.beginEditWith(undo) { TimelineState.refresh() }
    }

    /** Opens an undo step of every track of the scene (a move of all keys). */
    fun beginNamedEdit() {
        val scene = TimelineState.currentSceneSource() ?: return
        val undo = GroupUndo("Move All Keys")
        for (track in scene.allTracks) {
            // Each track saves both its track and its effect state in one group.
            undo += track.handler.prepareTrackUndo()
            undo += track.handler.prepareEffectUndo()
        }
        TrackEditUtils.beginEditWith(undo) { TimelineState.refresh() }
    }

    fun endEdit() = TrackEditUtils.finishEdit()

    /** A drag changes the data of the open edit (so it is kept when the drag ends). */
    fun beginDrag() = TrackEditUtils.markPending()

    // ------------------------------------------------------------------ menus

    /**
     * Adds the key operations of the selected attributes to [menu] (for the row [row], at the
     * screen point [point]).
     */
    fun buildContextMenu(row: ARowPanel?, menu: ContextMenu, point: CPoint) {
        val attrs = TimelineState.getSelectedAttrs()
        val frame = TimelineState.currentFrame
        // The frame is read when the menu is built, not when an item is chosen.
        menu.addMenuItem(CMenuItem(Messages.translate("CUB3-0763")) { editKeys(attrs) { AttrSelection.select(attrs, frame, true) } })
        menu.addMenuItem(CMenuItem(Messages.translate("MOVI-0118")) { editKeys(attrs) { AttrSelection.select(attrs, frame, false) } })
        placeMenu(row, menu, point)
    }

    private fun editKeys(attrs: List<ICMvAttr>, edit: () -> Unit) {
        // With no selected attributes nothing is edited. Only the first attribute's track is
        // committed.
        val track = attrs.firstOrNull()?.track ?: return
        // The edit runs between the commit and finishEdit; the views refresh only after both.
        TrackEditUtils.commitTrackEdit(track)
        edit()
        TrackEditUtils.finishEdit()
        refreshKeys()
        TimelineState.refresh()
    }

    /** Keeps [menu] of a row on the screen at [point]. */
    fun placeMenu(row: ARowPanel?, menu: ContextMenu, point: CPoint) {
        // maximumWindowBounds leaves out the screen areas that windows may not use.
        val screen = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        val size = menu.popup.preferredSize ?: return
        // The menu is only moved up, and only when its bottom would pass the screen. Example:
        // bounds from 0, height 1040, a menu 300 high at y 900 moves to y 740. Its x is kept.
        if (point.y + size.height > screen.y + screen.height) menu.popup.setLocation(point.x, screen.y + screen.height - size.height)
    }

    /** The action that applies the hiding of unselected objects again. */
    fun getRestoreAction(): () -> Unit = TimelineState.palette.restoreAction

    // ------------------------------------------------------------------ values

    /** Shows [value] in [slider] unless the user is typing in it; showing it is no edit of the value. */
    fun updateSlidable(slider: CSlidableFloat, value: Float) {
        // A focused field is not overwritten while the user types. Equal values are not set again.
        if (slider.jSlidableFieldFloat.textField.isFocusOwner) return
        if (slider.value != value) slider.jSlidableFieldFloat.setNumber(value.toDouble(), false)
    }

    /** Fills the rectangle with the hatching of areas out of the workspace. */
    fun fillPattern(painter: CPainter, x: Int, y: Int, width: Int, height: Int) {
        // The drawing uses a copy of the graphics, so the clip and the color do not reach the
        // painter. The copy is disposed at the end.
        val g = painter.graphics.create() as java.awt.Graphics2D
        g.clipRect(x, y, width, height)
        g.color = Color(0x80, 0x80, 0x80, 0x40)
        var i = x - height
        while (i < x + width) {
            g.drawLine(i, y + height, i + height, y)
            i += 6
        }
        g.dispose()
    }

    /** Bakes the lip sync of [track] into its parameter keys. */
    fun applyLipSync(track: CMvTrack_Live2DModel_Source) = TrackEditUtils.applyLipSync(track)

    // ------------------------------------------------------------------ resources

    /** Tells the user that the resource of [track] cannot be found. */
    fun reportInvalidResource(track: ICMvTrack_Source) {
        // Tracks that are not linked, or that have no source file, are named instead.
        val path = (track as? ICMvTrack_Linked<*>)?.resourceRef?.srcFile?.path ?: track.name
        UUOption.showInformationOnFrame(Messages.identity("File not found: ") + path)
    }

    /** Adds a track of the resource [resource] of [content] to the scene shown. */
    fun addResource(pack: CECompletePack, content: CAnimationFileContent, resource: ACResource_File<*>) {
        val file: File = resource.srcFile ?: return
        // No source file or no active timeline: no import, and the project is not updated.
        if (!TimelineState.isTimelineActive()) return
        TimelineState.palette.importFileAsTrack(file, SwingTaskRunner.ensureContext(null))
        content.updateLastModifiedTimeOfAllDocs()
        pack.updateProject()
    }

    /** Removes the tracks that use the resource [resource] of [content] from the scene shown. */
    fun removeResource(pack: CECompletePack, content: CAnimationFileContent, resource: Any) {
        val scene = TimelineState.currentSceneSource() ?: return
        val palette = TimelineState.palette
        for (track in scene.allTracks.filterIsInstance<ICMvTrack_Linked<*>>()) {
            // Compared by identity: only tracks that hold this very resource object.
            if (track.resourceRef !== resource) continue
            val source = track as ICMvTrack_Source
            // Tracks without a parent are skipped.
            val parent = source.parent ?: continue
            palette.addTrack(parent, source, parent.getChildPos(source), false)
        }
        content.updateLastModifiedTimeOfAllDocs()
        pack.updateProject()
    }
}
