/*
 * Draws and handles the timeline header, a strip 36 px high made of a 12 px top band (markers or
 * onion skin markers, and the onion skin range), frame numbers in the middle, and a 12 px bottom
 * band (workspace, scene end, move-all handle). The hit-test methods compare the mouse with pixel
 * positions within HIT (6 px). The mouse handler made in init gets presses, while onDragged acts
 * on each motion according to dragType and the before-drag fields, which nothing in this class
 * sets beyond their initial values. paintHeader reads the dragged positions to draw a marker where
 * it is being dragged. TimelineState.isMarkerMode chooses whether markers or onion skin markers
 * own the top band.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.headerPanel

import app.text.Messages
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.palette.timeline.Utils.AnimationPreviewSetting
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineColors
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.cubism.view.palette.timeline.Utils.TrackEditUtils
import com.telvifen.cubism.view.palette.timeline.Utils.WorkspaceController
import com.telvifen.cubism.view.palette.timeline.insidePanel.ARowEditPanel
import com.telvifen.cubism.view.palette.timeline.loopAnimation.LoopRangeDrawer
import com.telvifen.ui.CPainter
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.container.CBorderPane
import com.telvifen.ui.control.CCustomPaintComponent
import com.telvifen.ui.control.CTextArea
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.ui.window.OkCancelDialog
import java.awt.Color
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import kotlin.math.abs

/**
 * Header of the key rows: the frame numbers, the markers (or the onion skin markers), the
 * workspace with its handles, the end of the scene and the play bar. A press on a handle, a
 * marker or the bar starts its drag ([HeaderRowMouseHandler]); a press anywhere else moves the
 * current frame.
 */
class HeaderRowEditPanel : ARowEditPanel() {

    /** What a drag on the header moves. */
    enum class DragType {
        /**
         * NO means no drag; onDragged then only updates prevDraggingPos and repaints.
         */
        NO, PLAY_BAR, WORKSPACE_START, WORKSPACE_END, WORKSPACE_ALL, DURATION_END, MOVE_ALL,
        MARKER, ONIONSKIN_MARKER, ONIONSKIN_RANGE_START, ONIONSKIN_RANGE_END,
    }

    override val paintComp = CCustomPaintComponent()

    /**
     * The header holds no keys, so all three key lists are always empty.
     */
    override val intensionalKeys: List<Int> get() = emptyList()
    override val draggingKeys: List<Int> get() = emptyList()
    override val draggingOtherKeys: List<Int> get() = emptyList()

    /**
     * Editable only while the timeline is active, the same test that paint, drags and menus check.
     */
    override fun isEditable(): Boolean = TimelineState.isTimelineActive()

    /** The scene shown. */
    val scene: CSceneSource get() = TimelineState.currentScene()

    var dragType = DragType.NO
    /**
     * Frame of the last drag event; MOVE_ALL shifts by the difference, so the first delta of a
     * drag is measured from whatever this holds when the drag starts.
     */
    var prevDraggingPos = 0
    /**
     * Frame and text of the marker being dragged; paintHeader draws the marker whose frame equals
     * its first at draggedMarkerPos instead.
     */
    var beforeDragMarker: Pair<Int, String>? = null
    /**
     * Null until the first drag event; paintHeader then draws the marker at its own frame.
     */
    var draggedMarkerPos: Int? = null
    /**
     * Onion skin counterpart of beforeDragMarker and draggedMarkerPos, holding frames only.
     */
    var beforeDragOnionSkinMarker: Int? = null
    var draggedOnionSkinMarkerPos: Int? = null

    /** Frames of onion skin before and after the current frame. */
    private var onionSkinBefore: Int by AnimationPreviewSetting::onionSkinBefore
    private var onionSkinAfter: Int by AnimationPreviewSetting::onionSkinAfter

    init {
        // Fixed height; HEIGHT, BAND and the hit tests all assume it.
        paintComp.prefHeight = HEIGHT
        paintComp.setOnRepaint { paintHeader(it) }
        // One handler takes presses and releases, while a separate adapter routes motion to
        // onDragged.
        val handler = HeaderRowMouseHandler(this)
        paintComp.jComponent.addMouseListener(handler)
        paintComp.jComponent.addMouseMotionListener(object : MouseAdapter() {
            override fun mouseDragged(e: MouseEvent) = onDragged(e)
        })
        jComponent = CBorderPane(paintComp).jComponent
    }

    // ------------------------------------------------------------------ hit tests

    private fun inBottomBand(y: Int) = y >= HEIGHT - BAND
    /**
     * The top band is y 0 to 11.
     */
    private fun inTopBand(y: Int) = y < BAND

    /**
     * |x - workspaceStartX| < 6, so the handle takes 11 pixels centred on its edge.
     */
    fun isWorkspaceStartMouseEvent(x: Int, y: Int, workspaceStartX: Int) = inBottomBand(y) && abs(x - workspaceStartX) < HIT
    fun isWorkspaceEndMouseEvent(x: Int, y: Int, workspaceEndX: Int) = inBottomBand(y) && abs(x - workspaceEndX) < HIT
    /**
     * The whole span overlaps the start and end handles at its edges, so which drag a press there
     * gets depends on the order the handler tests them in.
     */
    fun isWholeWorkspaceMouseEvent(x: Int, y: Int, startX: Int, endX: Int) = inBottomBand(y) && x in startX..endX

    /** The handle of the end of the scene, in the bottom band. */
    fun isDurationMouseEvent(x: Int, y: Int) = inBottomBand(y) && abs(x - LoopRangeDrawer.toPixels(scene.movieInfo.aeDuration)) < HIT

    /** The handle that moves every key of the scene: left of frame 0 in the bottom band. */
    fun isAllKeyMouseEvent(x: Int, y: Int) = inBottomBand(y) && x in (TimelineState.originX - 2 * HIT)..(TimelineState.originX - HIT)

    /**
     * True only in marker mode and when getMarkerPosition finds a marker, which also requires the
     * top band.
     */
    fun isMarkerMouseEvent(x: Int, y: Int, position: Int) = TimelineState.isMarkerMode() && getMarkerPosition(x, y) != null

    /**
     * The handle sits left of the play bar pixel by onionSkinBefore frames: with position 200 and
     * pixelsFor(3) being 30, presses from x 165 to 175 hit it.
     */
    fun isOnionSkinStartMouseEvent(x: Int, y: Int, position: Int) =
        onionSkinShown() && inTopBand(y) && abs(x - (position - TimelineState.pixelsFor(onionSkinBefore))) < HIT

    fun isOnionSkinEndMouseEvent(x: Int, y: Int, position: Int) =
        onionSkinShown() && inTopBand(y) && abs(x - (position + TimelineState.pixelsFor(onionSkinAfter))) < HIT

    /**
     * Only outside marker mode, where the top band shows onion skin markers.
     */
    fun isOnionSkinMarkerMouseEvent(x: Int, y: Int, position: Int) = !TimelineState.isMarkerMode() && getOnionSkinMarkerPosition(x, y) != null

    /** The frame of the marker at ([x], [y]), or null. */
    fun getMarkerPosition(x: Int, y: Int): Int? =
        if (!inTopBand(y)) null else scene.marker.keys.firstOrNull { abs(LoopRangeDrawer.toPixels(it) - x) < HIT }

    /** The frame of the onion skin marker at ([x], [y]), or null. */
    fun getOnionSkinMarkerPosition(x: Int, y: Int): Int? =
        if (!inTopBand(y)) null else scene.onionSkinMarker.firstOrNull { abs(LoopRangeDrawer.toPixels(it) - x) < HIT }

    /**
     * This setting gates both the drawn onion skin range and its two handles.
     */
    private fun onionSkinShown() = AppSetting.tool.onionskinSetting.previewEnabled_animator.get()

    /** The text of the marker under the mouse. */
    fun getToolTipText(e: MouseEvent): String = getMarkerPosition(e.x, e.y)?.let { scene.marker[it] } ?: ""

    // ------------------------------------------------------------------ drags

    private fun onDragged(e: MouseEvent) {
        // Drags are ignored while inactive, and prevDraggingPos is then not updated.
        if (!TimelineState.isTimelineActive()) return
        // Frame under the mouse, shared by all drag types except the workspace ones, which take
        // raw pixels.
        val frame = calMousePosition(e.x)
        when (dragType) {
            DragType.PLAY_BAR -> {
                // Moves the current frame and redraws the view on every motion.
                TimelineState.setCurrentFrame(frame, true)
                TimelineState.updateView(true, false)
            }
            DragType.WORKSPACE_START -> WorkspaceController.edit(e.x, WorkspaceController.WorkspaceEditType.WorkspaceStart, null)
            DragType.WORKSPACE_END -> WorkspaceController.edit(e.x, WorkspaceController.WorkspaceEditType.WorkspaceEnd, null)
            DragType.WORKSPACE_ALL -> WorkspaceController.edit(e.x, WorkspaceController.WorkspaceEditType.WorkspaceAll, null)
            DragType.DURATION_END -> WorkspaceController.edit(e.x, WorkspaceController.WorkspaceEditType.DurationEnd, null)
            DragType.MOVE_ALL -> {
                // Current frame 13 and previous 10 give a shift of 3; a further event at 13 gives
                // 0 and shifts nothing.
                val delta = frame - prevDraggingPos
                if (delta != 0) {
                    // Shifts each direct child of the root track by the same delta.
                    for (track in scene.rootTrack.childTracks) TrackEditUtils.shiftTrack(track, delta, true)
                    // Marking as pending and refreshing happen only when something moved.
                    TrackEditUtils.markPending()
                    TimelineState.refresh()
                }
            }
            // Records the drag position only; nothing here changes scene.marker.
            DragType.MARKER -> draggedMarkerPos = frame
            DragType.ONIONSKIN_MARKER -> draggedOnionSkinMarkerPos = frame
            DragType.ONIONSKIN_RANGE_START -> {
                // Frames from the mouse back to the current frame, at least 0: current 20 and
                // mouse 15 give 5, mouse 25 gives 0.
                onionSkinBefore = (TimelineState.currentFrame - frame).coerceAtLeast(0)
            }
            DragType.ONIONSKIN_RANGE_END -> {
                // Current 20 and mouse 27 give 7; a mouse left of the current frame gives 0.
                onionSkinAfter = (frame - TimelineState.currentFrame).coerceAtLeast(0)
            }
            DragType.NO -> {}
        }
        // Updated for every drag type, so MOVE_ALL deltas stay incremental.
        prevDraggingPos = frame
        // Repaints so a dragged marker or onion skin range shows its new place.
        paintComp.repaint()
    }

    // ------------------------------------------------------------------ menus

    /** The menu of the markers (on the popup trigger). */
    fun showPopupMenu(e: MouseEvent) {
        // Runs only on the popup trigger and while the timeline is active.
        if (!e.isPopupTrigger || !TimelineState.isTimelineActive()) return
        // A press within HIT of a marker in the top band uses that marker's frame; otherwise the
        // frame under the mouse.
        val frame = getMarkerPosition(e.x, e.y) ?: calMousePosition(e.x)
        val menu = ContextMenu()
        // Picks Edit or Add for the first item and shows Delete only when a marker exists at the
        // frame.
        val hasMarker = scene.marker.containsKey(frame)
        menu.addMenuItem(CMenuItem(Messages.identity(if (hasMarker) "Edit marker..." else "Add marker...")) { editMarker(frame) })
        if (hasMarker) {
            menu.addMenuItem(CMenuItem(Messages.identity("Delete marker")) {
                // The removal sits between beginEdit and endEdit, with the scene's loop edit
                // assist flag passed in.
                TimelineUtils.beginEdit(scene.loopMotionEditAssist)
                scene.marker.remove(frame)
                TimelineUtils.endEdit()
                TimelineState.redraw(false)
            })
        }
        menu.addSeparator()
        menu.addMenuItem(CMenuItem(Messages.identity("Onion skin markers")) {
            // Switches the top band to onion skin markers.
            TimelineState.markerMode = false
            TimelineState.redraw(false)
        })
        menu.show(paintComp, e.x, e.y)
    }

    /** The menu of the onion skin markers (on the popup trigger). */
    fun showOnionSkinMarkerPopupMenu(e: MouseEvent) {
        if (!e.isPopupTrigger || !TimelineState.isTimelineActive()) return
        val frame = getOnionSkinMarkerPosition(e.x, e.y) ?: calMousePosition(e.x)
        // The single item toggles the marker: delete when present, add otherwise.
        val has = scene.onionSkinMarker.contains(frame)
        val menu = ContextMenu()
        menu.addMenuItem(CMenuItem(Messages.identity(if (has) "Delete onion skin marker" else "Add onion skin marker")) {
            TimelineUtils.beginEdit(scene.loopMotionEditAssist)
            if (has) scene.onionSkinMarker.remove(frame) else scene.onionSkinMarker.add(frame)
            TimelineUtils.endEdit()
            TimelineState.redraw(false)
            // Onion skin markers also change the scene view, so its canvas is repainted when one
            // exists.
            TimelineState.palette.sceneView?.repaintCanvas()
        })
        menu.addSeparator()
        menu.addMenuItem(CMenuItem(Messages.identity("Markers")) {
            // Switches the top band back to markers.
            TimelineState.markerMode = true
            TimelineState.redraw(false)
        })
        menu.show(paintComp, e.x, e.y)
    }

    // ------------------------------------------------------------------ painting

    private fun paintHeader(painter: CPainter) {
        val w = paintComp.width
        painter.setColor(TimelineColors.themeSecondary)
        painter.fillRect(0, 0, w, HEIGHT)
        // The background is painted even when the timeline is inactive; everything else is
        // skipped.
        if (!TimelineState.isTimelineActive()) return
        val info = scene.movieInfo
        LoopRangeDrawer.drawLoopRange(painter, HEIGHT - BAND, w, BAND)
        // Workspace and the end of the scene
        val wsStart = LoopRangeDrawer.toPixels(info.workspaceStart)
        // End + 1 makes the highlight cover the last workspace frame: start 0 and end 9 fill from
        // frame 0 to frame 10's pixel.
        val wsEnd = LoopRangeDrawer.toPixels(info.getWorkspaceEnd(true) + 1)
        painter.setColor(TimelineColors.themeHighlight)
        painter.fillRect(wsStart, HEIGHT - BAND + 2, wsEnd - wsStart, BAND - 4)
        painter.setColor(TimelineColors.themeBorder)
        // A 4 px bar centred on the scene end, the spot isDurationMouseEvent tests.
        painter.fillRect(LoopRangeDrawer.toPixels(info.aeDuration) - 2, HEIGHT - BAND, 4, BAND)
        // Drawn from originX - 12, 6 px wide, matching isAllKeyMouseEvent's x range.
        painter.fillRect(TimelineState.originX - 2 * HIT, HEIGHT - BAND + 2, HIT, BAND - 4)
        // Frame numbers
        val g = painter.graphics
        val step = labelStep()
        painter.setColor(TimelineColors.gridCol)
        // One frame beyond each visible edge so lines at the borders are drawn; never below frame
        // 0.
        for (frame in (TimelineState.visibleStart() - 1).coerceAtLeast(0)..TimelineState.visibleEnd() + 1) {
            val x = LoopRangeDrawer.toPixels(frame)
            val major = frame % step == 0
            // Major lines start at y 12 and minor ones at y 18; both end at y 24.
            painter.drawLine(x, if (major) BAND else BAND + 6, x, HEIGHT - BAND)
            if (major) {
                g.color = FlatLaFCommon.theme.foregroundFor(TimelineColors.themeSecondary.jColor)
                // The label is getDisplayFrame of the frame.
                g.drawString(info.getDisplayFrame(frame).toString(), x + 2, BAND + 9)
                g.color = TimelineColors.gridCol.jColor
            }
        }
        // Markers or onion skin markers
        if (TimelineState.isMarkerMode()) {
            for ((frame, _) in scene.marker) {
                // Only the marker being dragged is drawn at draggedMarkerPos; the rest stay at
                // their frames.
                val f = if (beforeDragMarker?.first == frame) draggedMarkerPos ?: frame else frame
                drawFlag(g, LoopRangeDrawer.toPixels(f), TimelineColors.marker.jColor)
            }
        } else {
            for (frame in scene.onionSkinMarker) {
                val f = if (beforeDragOnionSkinMarker == frame) draggedOnionSkinMarkerPos ?: frame else frame
                drawFlag(g, LoopRangeDrawer.toPixels(f), TimelineColors.markerBackground.jColor)
            }
        }
        // Play bar and onion skin range
        val x = LoopRangeDrawer.toPixels(TimelineState.currentFrame)
        if (onionSkinShown()) {
            painter.setColor(TimelineColors.rowSelectedArea)
            val from = x - TimelineState.pixelsFor(onionSkinBefore)
            // Spans from onionSkinBefore frames left of the play bar to onionSkinAfter frames
            // right of it, in the top band.
            painter.fillRect(from, 0, x + TimelineState.pixelsFor(onionSkinAfter) - from, BAND)
        }
        g.color = TimelineColors.themeHighlight.jColor
        // A downward triangle 10 px wide just below the top band, then a line through the whole
        // height.
        g.fillPolygon(intArrayOf(x - 5, x + 5, x), intArrayOf(BAND, BAND, BAND + 6), 3)
        g.drawLine(x, BAND, x, HEIGHT)
    }

    private fun drawFlag(g: java.awt.Graphics2D, x: Int, color: Color) {
        g.color = color
        // A flag 7 px wide hanging from the top of a pole as tall as the top band.
        g.fillPolygon(intArrayOf(x, x + 7, x), intArrayOf(1, 5, 10), 3)
        g.drawLine(x, 0, x, BAND)
    }

    /** Frames between two numbers of the header, at least 40 pixels apart. */
    private fun labelStep(): Int {
        // Clamped to 1 so the steps are never 0, which would break the % in paintHeader.
        val fps = scene.movieInfo.fpsInt.coerceAtLeast(1)
        // Frames spanning 40 px: scale 4 gives 10, so step 10; scale 0.5 with 30 fps gives 80, and
        // the first listed value ≥ 80 is 150.
        val minFrames = (40 / TimelineState.scale).toInt().coerceAtLeast(1)
        // Taken in listed order, which is not ascending when fps < 10; 60 * fps is the fallback
        // when nothing is large enough.
        return listOf(1, 2, 5, 10, fps, 2 * fps, 5 * fps, 10 * fps, 30 * fps, 60 * fps).firstOrNull { it >= minFrames } ?: 60 * fps
    }

    companion object {
        /**
         * Height of the header; the band and hit sizes below are in pixels too.
         */
        private const val HEIGHT = 36
        private const val BAND = 12
        private const val HIT = 6

        /** Pixels within which a drag of the play bar snaps to a marker. */
        const val MarkerGridPixel = 10f

        /** Opens the dialog of the text of the marker at [frame] (an empty text removes it). */
        fun editMarker(frame: Int) {
            // Does nothing while the timeline is inactive.
            if (!TimelineState.isTimelineActive()) return
            val scene = TimelineState.currentScene()
            val area = CTextArea()
            // Prefills the existing text, or an empty text for a new marker.
            area.text = scene.marker[frame] ?: ""
            area.setPrefWidth(240)
            area.setPrefHeight(80)
            val dialog = OkCancelDialog(Messages.identity("Marker"))
            dialog.setContent(area)
            dialog.setOnConfirm(MarkerTextApplier(area, frame))
            dialog.pack()
            dialog.isVisible = true
        }
    }
}
