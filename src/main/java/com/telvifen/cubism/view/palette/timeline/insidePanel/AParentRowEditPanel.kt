package com.telvifen.cubism.view.palette.timeline.insidePanel

import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.view.palette.timeline.Utils.AttrSelection
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.cubism.view.palette.timeline.Utils.TrackEditUtils
import com.telvifen.ui.event.MouseEventBinder
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineColors
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.AAttributeRowEditPanel
import com.telvifen.cubism.view.palette.timeline.loopAnimation.LoopRangeDrawer
import com.telvifen.ui.CPainter
import com.telvifen.ui.container.CFoldingPane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CCustomPaintComponent

/**
 * An edit row that folds with its row in the name column: its own key row over the edit rows of
 * the rows under it ([childVBox]). Its keys are those of every attribute under it ([getAttrList]).
 */
abstract class AParentRowEditPanel : ARowEditPanel() {

    val foldingPane = CFoldingPane()

    /** The workspace boundary that the drag under way on the row moves ([WorkspaceBoundary.NO]: none). */
    var dragType = WorkspaceBoundary.NO

    /** Gives the mouse away from every workspace boundary of the row the ordinary cursor. */
    protected fun updateMouseCursor(e: MouseEvent) {
        if (!ARowEditPanel.isDraggingSelectionArea && !ARowEditPanel.isDraggingMoveKeys) setMouseCursorIcon()
    }

    /** True while the row is selected. */
    var rowSelected: Boolean = false

    init {
        childVBox = CVBox()
    }

    /** The attributes whose keys this row shows (every attribute under it). */
    open fun getAttrList(): Array<ICMvAttr> = emptyArray()

    /** The attributes a key added or removed on this row goes to. */
    open fun getAttrListForAddOrRemove(): List<ICMvAttr> = getAttrList().filter { it.isEditable }

    /**
     * The JvmName avoids a JVM clash: the default getter name would be
     * getAttrListForAddOrRemove(), the same signature as the function above.
     */
    val attrListForAddOrRemove: List<ICMvAttr>
        @JvmName("attrListForAddOrRemoveValue") get() = getAttrListForAddOrRemove()

    /**
     * This is the union of the keys of every attribute, each frame once, in ascending order. For
     * example, keys [0, 10] and [10, 20] give [0, 10, 20].
     */
    override val intensionalKeys: List<Int>
        get() = getAttrList().flatMap { it.keyFrames.asList() }.distinct().sorted()

    override val draggingKeys: List<Int>
        get() = AAttributeRowEditPanel.draggedKeysOf(this)

    override val draggingOtherKeys: List<Int>
        get() = AAttributeRowEditPanel.keptKeysOf(this)

    /** The order number of the last edit row under this one (this one when it has none). */
    override fun getLastChildOrderNumber(): Int =
        childVBox?.traverse()?.asSequence()?.filterIsInstance<ARowEditPanel>()?.filter { it !== this }
            ?.maxOfOrNull { it.getLastChildOrderNumber() } ?: orderNumber

    /** Paints the summary key row: the workspace, the selection and the keys of [getAttrList]. */
    protected fun paintSummary(painter: CPainter, comp: CCustomPaintComponent) {
        val h = comp.height
        LoopRangeDrawer.drawLoopRange(painter, 0, comp.width, h)
        if (rowSelected) {
            painter.setColor(TimelineColors.rowSelected)
            painter.fillRect(0, 0, comp.width, h)
        }
        val from = TimelineState.selectionFrom()
        // With no selection end the area is one frame wide. With no start nothing is filled.
        val to = TimelineState.selectionTo() ?: from
        if (from != null && to != null && com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils.isSelectedRow(orderNumber)) {
            painter.setColor(TimelineColors.rowSelectedArea)
            painter.fillRect(LoopRangeDrawer.toPixels(minOf(from, to), -TimelineState.scale / 2.0), 0,
                TimelineState.frameSpanToPixels(kotlin.math.abs(to - from), TimelineState.scale.toDouble()), h)
        }
        // During a key drag the kept keys are drawn where they are and the dragged ones at their
        // new frames.
        val keys = if (draggingKeys.isEmpty()) intensionalKeys else draggingOtherKeys + draggingKeys
        AAttributeRowEditPanel.drawKeys(painter, keys, selectedKeys, h)
        painter.setColor(TimelineColors.gridRow)
        painter.drawLine(0, h - 1, comp.width, h - 1)
    }

    /** The track whose keys the row edits. */
    open val keyTrack: ICMvTrack_Source? get() = null

    /** Routes the mouse of the key row [comp] to the key operations of this row. */
    protected fun bindKeyMouse(comp: CCustomPaintComponent) {
        MouseEventBinder.attachToComponent(
            comp.jComponent,
            onClick = { keyMouseClicked(it) },
            onPressed = { keyMousePressed(it) },
            onDragged = { keyMouseDragged(it) },
            onReleased = { keyMouseReleased(it) },
            onMoved = { keyMouseMoved(it) },
            onEntered = { updateSelectOrderNumberOnEnter(orderNumber) },
        )
    }

    /** A click selects the key at the frame (with Shift: up to the anchor). */
    protected fun keyMouseClicked(e: MouseEvent?) {
        e ?: return
        if (!isEditable() || !SwingUtilities.isLeftMouseButton(e) || e.isConsumed) return
        // A double click opens or closes the row instead of selecting a key.
        if (e.clickCount == 2) {
            (pairRowPanel() as? AParentRowPanel)?.getExpandButton()?.doClick()
            return
        }
        updateSelectAreaOnClick(e, calMousePosition(e.x), orderNumber)
    }

    /**
     * A press: a menu, a range with Shift, a key added or removed with Ctrl, or the start of a drag
     * of the selected keys or of a selection area.
     */
    protected fun keyMousePressed(e: MouseEvent?) {
        // The press flags are set even for a null event, so the release handling always has a
        // matching press.
        setupFlagsOnPress(e)
        e ?: return
        TimelineState.beginPress()
        val pos = calMousePosition(e.x)
        // This is read before the selection below changes it. A press near a selected key keeps
        // the selection, so that all selected keys are dragged together.
        val inMargin = containsKeyListMargin(selectedKeys, pos)
        if (scrollByWheelOnPress(e)) return
        val track = keyTrack ?: return
        if (!isEditable()) return
        if (e.isPopupTrigger) {
            showPopupMenu(e, track, getAttrListForAddOrRemove())
            TimelineState.setPopupShown(true)
            e.consume()
            return
        }
        if (!SwingUtilities.isLeftMouseButton(e)) return
        if (updateSelectAreaWithShiftOnPress(e, pos, orderNumber)) return
        TimelineUtils.lockTrack(track)
        // Ctrl + click adds a key on every editable attribute when none of them has one at the
        // frame, otherwise it removes it from all. commitTrackEdit and finishEdit make the change
        // one undo step.
        if (isCtrlPressWithLeftClickIgnoreShiftPressState(e)) {
            val attrs = getAttrListForAddOrRemove()
            TimelineUtils.selectRange(pos, pos, orderNumber, orderNumber)
            TrackEditUtils.commitTrackEdit(track)
            AttrSelection.select(attrs, pos, attrs.none { it.isKeyFrame(pos) })
            TrackEditUtils.finishEdit()
            TimelineState.resetFlags()
            TimelineState.selectKey(pos)
            return
        }
        if (!inMargin) {
            TimelineUtils.clearKeys()
            TimelineState.selectKey(pos)
        }
        if (startDraggingSelectKeys(pos, track)) {
            AAttributeRowEditPanel.startKeyDrag(pos)
        } else {
            updateSelectAreaOnPress(e, pos, orderNumber)
        }
        TimelineState.resetFlagsAll()
    }

    protected fun keyMouseDragged(e: MouseEvent?) {
        e ?: return
        if (scrollByWheelOnDragging(e)) return
        // Right-button and popup drags neither move keys nor select areas.
        if (!isEditable() || SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger) return
        val pos = calMousePosition(e.x)
        if (isDraggingSelectKeys()) {
            TimelineState.setMoveKeys(true)
            TimelineUtils.beginDrag()
            // The view is reset only when the drag reached a new frame.
            if (AAttributeRowEditPanel.dragKeys(pos)) TimelineState.resetFlagsAll()
        } else {
            updateSelectAreaOnDragging(e, pos)
        }
    }

    protected fun keyMouseReleased(e: MouseEvent?) {
        if (e != null && isEditable()) {
            val track = keyTrack
            // The popup is also checked on release because Swing reports the popup trigger on
            // press on some platforms and on release on others.
            if (e.isPopupTrigger && track != null) {
                showPopupMenu(e, track, getAttrListForAddOrRemove())
                e.consume()
            } else if (SwingUtilities.isLeftMouseButton(e)) {
                if (isDraggingSelectKeys()) AAttributeRowEditPanel.finishKeyDrag() else updateSelectAreaOnRelease()
            }
        }
        // The flags and pending state are cleared even for a null event or a row that is not
        // editable, so the next press starts clean.
        setupFlagsOnRelease()
        TimelineState.resetFlags()
        TimelineState.clearPending()
    }

    protected fun keyMouseMoved(e: MouseEvent?) {
        e ?: return
        val pos = calMousePosition(e.x)
        // The tooltip shows only on frames that hold a key, as a scene frame. For example, key 12
        // with start frame 100 shows "112".
        paintComp.toolTipText = if (intensionalKeys.contains(pos)) (pos + (TimelineState.sceneSource?.movieInfo?.startFrame ?: 0)).toString() else null
    }

    /** The row of the name column paired with this one, if it is known. */
    protected open fun pairRowPanel(): ARowPanel? = null

    /**
     * Lays out a folding edit row: the key row [comp] ([height] high) over [childVBox], the mouse of
     * the key row going to the key operations.
     */
    protected fun initFoldingRow(comp: CCustomPaintComponent, height: Int = 16) {
        comp.prefHeight = height
        comp.setOnRepaint { paintSummary(it, comp) }
        foldingPane.setTop(comp)
        foldingPane.setChild(childVBox)
        // The row's component is the whole folding panel, so the key row and its children move and
        // fold as one.
        jComponent = foldingPane.jFoldingPanel
        bindKeyMouse(comp)
    }
}
