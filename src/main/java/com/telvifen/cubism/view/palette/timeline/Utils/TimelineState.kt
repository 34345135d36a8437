package com.telvifen.cubism.view.palette.timeline.Utils

import com.telvifen.cubism.AppContext
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.AppCtrlActions
import com.telvifen.cubism.doc.animation.CAnimation
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.animation.CSceneInstance
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.palette.timeline.InternalCtrl_TimelinePalette
import com.telvifen.cubism.view.palette.timeline.InternalCtrl_TimelinePalette.GridOption
import com.telvifen.cubism.view.palette.timeline.insidePanel.ARowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.AAttributeRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.FormEditFolderRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.ParamCtrlGroupFolderRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.ParameterFolderRowPanel
import com.telvifen.cubism.view.palette.timeline.loopAnimation.MinusScrollSettings
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.window.CWindow
import com.telvifen.util.UUConfig
import com.telvifen.util.UiThreads
import java.io.File
import javax.swing.JViewport
import kotlin.math.max
import kotlin.math.roundToInt
import com.telvifen.util.async.ActionCallback

/**
 * State of the timeline palette shared by its rows: the scene shown, the current frame, the
 * horizontal scale, the key selection (frames and row orders), the row registries and the
 * gesture flags. The view work is done by the palette ([palette]) registered when it is built.
 *
 * Rows are numbered top to bottom ([ARowEditPanel.orderNumber]); a key selection is the frame range
 * [selectionStartKey]..[selectionEndKey] on the rows [selectionStartOrder]..[selectionEndOrder].
 */
object TimelineState {
    /**
     * Returns the object itself, for callers that go through an instance accessor.
     */
    val instance get() = this

    /**
     * The getter of [instance] is already getInstance() on the JVM, so this function takes another
     * JVM name to avoid a clash.
     */
    @JvmName("getInstance_")
    fun getInstance(): TimelineState = this

    // ------------------------------------------------------------------ palette and scene

    private var registeredPalette: InternalCtrl_TimelinePalette? = null

    /** Registers the palette that shows the timeline (done by the palette when it is built). */
    fun register(palette: InternalCtrl_TimelinePalette) {
        // A later registration replaces the earlier palette; nothing is unregistered.
        registeredPalette = palette
    }

    /** The timeline palette; it exists as soon as the main frame is built. */
    val palette: InternalCtrl_TimelinePalette
        /**
         * Throws IllegalStateException until register() runs. The JVM name keeps the getter apart
         * from getPalette() below; the nullable members read registeredPalette directly so they do
         * not throw.
         */
        @JvmName("paletteValue") get() = registeredPalette ?: error("the timeline palette is not built")

    fun palette(): InternalCtrl_TimelinePalette = palette
    fun getPalette(): InternalCtrl_TimelinePalette = palette
    fun timelinePalette(): InternalCtrl_TimelinePalette = palette
    fun getTimelinePalette(): InternalCtrl_TimelinePalette = palette

    /**
     * Every alias below returns the same registered palette and throws the same way before
     * registration.
     */
    val timeline: InternalCtrl_TimelinePalette
        @JvmName("timelineValue") get() = palette

    fun timeline(): InternalCtrl_TimelinePalette = palette
    fun getTimeline(): InternalCtrl_TimelinePalette = palette

    /** The palette as the editor of the keys and curves. */
    val editor: InternalCtrl_TimelinePalette get() = palette

    val current: InternalCtrl_TimelinePalette
        @JvmName("currentValue") get() = palette

    fun current(): InternalCtrl_TimelinePalette = palette

    /** Brings the scene instances the timeline shows up to date. */
    fun sceneInstanceUpdater(): InternalCtrl_TimelinePalette = palette

    /** The widget of the key rows (it scrolls horizontally in [getViewport]). */
    fun getTimelineWidget(): CVBox = palette.timelineCanvas

    /**
     * Throws before a palette is registered; the callers here check registeredPalette before
     * calling it.
     */
    fun getViewport(): JViewport = palette.scrollPane().jScrollPane.viewport

    fun editPanelBox() = palette.editRowBox()

    val completePack: CECompletePack
        @JvmName("completePackValue") get() = palette.pack

    fun getCompletePack(): CECompletePack = palette.pack
    fun getPack(): CECompletePack = palette.pack
    fun currentPack(): CECompletePack = palette.pack

    /** Holds the current view context. */
    val host: CECompletePack get() = palette.pack
    val contextHolder: CECompletePack get() = palette.pack

    fun getAppCtrl(): CEAppCtrl = palette.appCtrl

    /**
     * Null while no palette is registered or no scene is shown.
     */
    val sceneInstance: CSceneInstance?
        @JvmName("sceneInstanceValue") get() = registeredPalette?.sceneInstance

    fun sceneInstance(): CSceneInstance? = sceneInstance
    fun getSceneInstance(): CSceneInstance? = sceneInstance
    fun currentSceneInstance(): CSceneInstance? = sceneInstance
    fun getCurrentSceneInstance(): CSceneInstance? = sceneInstance
    fun currentInstance(): CSceneInstance? = sceneInstance

    /**
     * Null in the same cases as [sceneInstance].
     */
    val sceneSource: CSceneSource?
        @JvmName("sceneSourceValue") get() = sceneInstance?.source

    fun sceneSource(): CSceneSource? = sceneSource
    fun currentSource(): CSceneSource? = sceneSource
    fun currentSceneSource(): CSceneSource? = sceneSource
    fun getCurrentSceneSource(): CSceneSource? = sceneSource

    val currentSceneSource: CSceneSource?
        @JvmName("currentSceneSourceValue") get() = sceneSource

    val currentScene: CSceneSource?
        @JvmName("currentSceneValue") get() = sceneSource

    /** The scene shown; only called while one is shown. */
    fun currentScene(): CSceneSource = sceneSource ?: error("no scene is shown in the timeline")

    /** The document of the scene shown; only read while one is shown. */
    val document: CSceneDocument
        get() = currentScene().document ?: error("the scene shown has no document")

    /**
     * Null when no scene is shown or the scene has no animation.
     */
    fun currentAnimation(): CAnimation? = sceneSource?.animation
    fun getCurrentAnimation(): CAnimation? = currentAnimation()

    /** True while the timeline shows a scene. */
    fun isTimelineActive(): Boolean = sceneInstance != null

    /** True while nothing can be edited, that is while no scene is shown. */
    fun isLocked(): Boolean = sceneInstance == null

    /**
     * Same value as isLocked(); the JVM name keeps this getter apart from that function.
     */
    val isLocked: Boolean
        @JvmName("isLockedValue") get() = isLocked()

    /** The lock state of the shown model: this state ([isLocked]). */
    val modelState: TimelineState get() = this

    /** True while the palette records values as keys (its record toggle). */
    val isRecording: Boolean get() = registeredPalette?.isEditMode ?: false

    /** True while the value rows keep the values they show during playback. */
    var followsPlayback: Boolean = UUConfig["timelinePalette.timeline.follows_playback", false] as Boolean

    /** The main (timeline) mode of the inspector: keys of the timeline, else values of the model. */
    var isMainMode: Boolean = UUConfig["timelinePalette.timeline.main_mode", true] as Boolean

    /** Parameter control tracking shown in the timeline. */
    var isOptionEnabled: Boolean = UUConfig["timelinePalette.timeline.param_ctrl_tracking", true] as Boolean

    /**
     * The three options above are read from the config once, when the object is first used;
     * setting them does not write the config back.
     */
    fun isParamCtrlEnabled(): Boolean = isOptionEnabled

    /** Header shows the markers (true) or the onion skin markers (false). */
    var markerMode: Boolean = true

    fun isMarkerMode(): Boolean = markerMode

    // ------------------------------------------------------------------ frame

    val currentFrame: Int
        /**
         * 0 while no palette is registered or no scene is shown.
         */
        @JvmName("currentFrameValue") get() = sceneInstance?.getCurrentTime()?.framePos ?: 0

    fun currentFrame(): Int = currentFrame

    val currentTime: Int get() = currentFrame

    /**
     * Moves the current frame of the scene shown to [frame] (within the scene unless minus scroll is
     * shown). [byUser] also stops playback, as a drag of the play bar does.
     */
    fun setCurrentFrame(frame: Int, byUser: Boolean = false) {
        // Without a palette the call is ignored.
        val p = registeredPalette ?: return
        // Only a move by the user stops playback; moves made by code leave it running.
        if (byUser && p.isPlaying) p.stop()
        // The frame is clamped by MinusScrollSettings before it reaches the palette.
        p.setCurrentFrame(MinusScrollSettings.clampMinusScroll(frame))
    }

    /** Clock of the playback loop: the time and frame it started from. */
    object PlaybackClock {
        /**
         * Both fields stay 0 until the playback loop sets them.
         */
        var startTime: Long = 0L
        var startFrame: Int = 0
    }

    fun pausePlayback() {
        registeredPalette?.stop()
    }

    // ------------------------------------------------------------------ scale and pixels

    /** Pixels per frame. */
    var scale: Float = UUConfig.get<Number>("timelinePalette.timeline.scale", DEFAULT_SCALE).toFloat()
        set(value) {
            // Clamped to 1..40 and saved. An out-of-range value read from the config at start is
            // not clamped, because the initializer does not go through this setter. For example,
            // scale = 50f stores 40.
            field = value.coerceIn(MIN_SCALE, MAX_SCALE)
            UUConfig["timelinePalette.timeline.scale"] = field
        }

    val pixelsPerFrame: Float get() = scale
    fun frameScale(): Float = scale
    fun frameWidth(): Float = scale

    /** Width left of frame 0: the minus scroll range when shown, else the loop end strip. */
    val loopWidth: Int
        get() = if (MinusScrollSettings.isShowMinusScroll) {
            // With a minus scroll range of 10 frames at scale 8: 50 + 80 = 130 pixels.
            LOOP_END_WIDTH + frameSpanToPixels(MinusScrollSettings.minusScrollRange)
        } else LOOP_END_WIDTH

    /** X of frame 0 in the key rows. */
    val originX: Int get() = loopWidth

    /** Width of [frameCount] frames plus [offset] pixels. */
    fun pixelsFor(frameCount: Int, offset: Double = 0.0): Int = (frameCount * scale + offset).roundToInt()

    /**
     * Unlike the Int form, this is not rounded.
     */
    fun pixelsFor(frameCount: Float, offset: Double = 0.0): Float = (frameCount * scale + offset).toFloat()

    /**
     * Rounds half up: 3 frames at scale 8 with extra 0.5 is 24.5, which gives 25.
     */
    fun frameSpanToPixels(frameCount: Int, extra: Double = 0.0): Int = pixelsFor(frameCount, extra)

    /** Frame at [x] in the key rows. */
    fun pixelToFrame(x: Float): Int = ((x - originX) / scale).roundToInt()

    /** Width of the key rows: the scene to its end plus the room of the handles. */
    fun workspaceWidth(): Int {
        // A scene without movie info counts as 0 frames long.
        val duration = sceneSource?.movieInfo?.aeDuration ?: 0
        // The palette is checked before getViewport(), which would throw without one.
        val visible = registeredPalette?.let { getViewport().width } ?: 0
        // Never narrower than the viewport. A 100-frame scene at scale 8 gives 50 + 800 + 120 =
        // 970 pixels.
        return max(originX + pixelsFor(duration) + WORKSPACE_MARGIN, visible)
    }

    /** First and last frame in the visible part of the key rows. */
    fun visibleStart(): Int = registeredPalette?.let { pixelToFrame(getViewport().viewPosition.x.toFloat()) } ?: 0

    /**
     * pixelToFrame rounds to the nearest frame: with originX 50 and scale 8, x 70 gives 2.5, which
     * rounds to 3. An x left of originX gives a negative frame, such as x 30 giving -2.5, which
     * rounds to -2. Both bounds are 0 without a palette.
     */
    fun visibleEnd(): Int =
        registeredPalette?.let { pixelToFrame((getViewport().viewPosition.x + getViewport().width).toFloat()) } ?: 0

    val firstFrame: Int get() = visibleStart()
    val lastFrame: Int get() = visibleEnd()

    /** Visible frames of a sound wave. */
    fun waveRange(): Pair<Int, Int> = Pair(visibleStart(), visibleEnd())

    // ------------------------------------------------------------------ grid

    var gridOption: GridOption = GridOption.PER_FRAME
        private set

    /** Frames between two grid lines; -1 for the frame step grid, Int.MAX_VALUE for none. */
    var gridDivision: Int = 1
        /**
         * setGridDivision stores any value unchecked; frameStep returns it as is, -1 and
         * Int.MAX_VALUE included.
         */
        private set

    fun setGridOption(option: GridOption) {
        gridOption = option
    }

    fun setGridDivision(division: Int) {
        gridDivision = division
    }

    val frameStep: Int get() = gridDivision

    fun isFrameStepMode(): Boolean = gridOption == GridOption.FRAME_STEP

    /** Applies a changed grid or mode: the key rows and the header are drawn again. */
    fun resetState() {
        registeredPalette?.redraw(true)
    }

    // ------------------------------------------------------------------ key selection

    private var selectionStartKey: Int? = null
    /**
     * Null means no selection. Start and end stay in drag order, unsorted, and each setter changes
     * only its own field.
     */
    private var selectionEndKey: Int? = null
    private var selectionStartOrder: Int? = null
    private var selectionEndOrder: Int? = null
    private var anchorKey: Int? = null
    private var anchorOrder: Int? = null

    fun getSelectionStartKey(): Int? = selectionStartKey
    fun getSelectionEndKey(): Int? = selectionEndKey
    fun selectionStartKey(): Int? = selectionStartKey
    fun selectionEndKey(): Int? = selectionEndKey
    fun setSelectionStartKey(key: Int?) { selectionStartKey = key }
    fun setSelectionEndKey(key: Int?) { selectionEndKey = key }
    fun getSelectionStartOrder(): Int? = selectionStartOrder
    fun getSelectionEndOrder(): Int? = selectionEndOrder
    fun setSelectionStartOrder(order: Int?) { selectionStartOrder = order }
    fun setSelectionEndOrder(order: Int?) { selectionEndOrder = order }
    fun getAnchorKey(): Int? = anchorKey
    fun setAnchorKey(key: Int?) { anchorKey = key }
    fun getAnchorOrder(): Int? = anchorOrder
    fun setAnchorOrder(order: Int?) { anchorOrder = order }

    /** Frames of the selection as dragged (either may be the larger). */
    fun selectionFrom(): Int? = selectionStartKey
    fun selectionTo(): Int? = selectionEndKey

    /** True while an area drag has a start to extend. */
    fun canExtendSelection(): Boolean = isDragging && selectionStartKey != null

    /**
     * Always true; nothing here turns auto scroll off.
     */
    fun isAutoScrollEnabled(): Boolean = true

    /** Clears the key selection (frames and rows). */
    fun clearKeySelection() {
        // The anchor key and order are kept.
        selectionStartKey = null
        selectionEndKey = null
        selectionStartOrder = null
        selectionEndOrder = null
    }

    /** Moves the current frame to the key [pos] a click selected. */
    fun selectKey(pos: Int) {
        // The key selection itself is not changed; only the current frame moves.
        setCurrentFrame(pos)
        refreshView()
    }

    // ------------------------------------------------------------------ row registries

    /** Attribute rows of the scene shown (registered by the rows as they are built). */
    val attributeRowPanels: MutableList<AAttributeRowPanel> = ArrayList()
    /**
     * The aliases return the same list, so a change through one shows in all; clearRows() empties
     * it.
     */
    val attributeRows: MutableList<AAttributeRowPanel> get() = attributeRowPanels
    val registeredRows: MutableList<AAttributeRowPanel> get() = attributeRowPanels

    private val parameterFolderRowList: MutableList<ParameterFolderRowPanel> = ArrayList()
    val parameterFolderRows: MutableList<ParameterFolderRowPanel>
        @JvmName("parameterFolderRowsValue") get() = parameterFolderRowList
    fun parameterFolderRows(): MutableList<ParameterFolderRowPanel> = parameterFolderRowList
    val folderRows: MutableList<ParameterFolderRowPanel> get() = parameterFolderRowList

    val formEditFolderRows: MutableList<FormEditFolderRowPanel> = ArrayList()

    private val activeRows: MutableList<ParamCtrlGroupFolderRowPanel> = ArrayList()

    /** Parameter control group rows made active (opened for the selected markers). */
    fun activeRowPanels(): MutableList<ParamCtrlGroupFolderRowPanel> = activeRows

    /** Every edit row of the palette, top to bottom. */
    fun rowEditPanels(): List<ARowEditPanel> =
        registeredPalette?.editRowBox()?.traverse()?.asSequence()?.filterIsInstance<ARowEditPanel>()?.toList() ?: emptyList()

    /** Attributes selected (in the order of selection, which gives their label colours). */
    val selectedAttrs: MutableList<ICMvAttr> = ArrayList()

    @JvmName("getSelectedAttrs_")
    fun getSelectedAttrs(): List<ICMvAttr> = selectedAttrs

    val selectedAttrRowPanels: MutableList<AAttributeRowPanel> = ArrayList()
    val selectedRowEditPanels: MutableList<ARowEditPanel> = ArrayList()

    /** Rows selected: the attribute rows and the edit rows (folders and tracks among them). */
    val selectedRows: List<Any>
        /**
         * A new list on each read: attribute rows, then edit rows, then the folder rows whose edit
         * panel is selected.
         */
        @JvmName("selectedRowsValue") get() = selectedAttrRowPanels + selectedRowEditPanels +
            parameterFolderRowList.filter { selectedRowEditPanels.contains(it.editPanel) }

    fun selectedRows(): List<Any> = selectedRows

    /** Edit rows of the shy rows (hidden while shy rows are hidden). */
    private val shyRowList: MutableList<ARowEditPanel> = ArrayList()
    val shyRows: MutableList<ARowEditPanel>
        @JvmName("shyRowsValue") get() = shyRowList
    fun shyRows(): MutableList<ARowEditPanel> = shyRowList
    val shyTargets: MutableList<ARowEditPanel> get() = shyRowList

    /** Edit rows of the frozen rows. */
    private val frozenRowList: MutableList<ARowEditPanel> = ArrayList()
    val frozenRows: MutableList<ARowEditPanel> get() = frozenRowList
    fun freezeRows(): MutableList<ARowEditPanel> = frozenRowList
    val editTargets: MutableList<ARowEditPanel> get() = frozenRowList

    /** Shy or freeze state spread by a drag over the buttons of other rows (null: no drag). */
    var dragShyMode: Boolean? = null
    var dragFreezeMode: Boolean? = null
    /**
     * An alias of [dragShyMode]; it keeps no state of its own.
     */
    var hoverShyMode: Boolean?
        get() = dragShyMode
        set(value) { dragShyMode = value }

    fun shyDragState(): Boolean? = dragShyMode
    fun setShyDragState(state: Boolean?) { dragShyMode = state }
    fun freezeDragState(): Boolean? = dragFreezeMode
    fun setFreezeDragState(state: Boolean?) { dragFreezeMode = state }

    /** Forgets the rows of the scene shown before the rows are built again. */
    fun clearRows() {
        // The key selection, the drag modes and the gesture flags are not touched here.
        attributeRowPanels.clear()
        parameterFolderRowList.clear()
        formEditFolderRows.clear()
        activeRows.clear()
        selectedAttrs.clear()
        selectedAttrRowPanels.clear()
        selectedRowEditPanels.clear()
        shyRowList.clear()
        frozenRowList.clear()
    }

    // ------------------------------------------------------------------ gesture flags

    private var isDragging = false
    /**
     * These flags are set only through the setters and functions below.
     */
    private var isMovingKeys = false
    private var isPopupShown = false
    private var isRightButtonPressed = false
    private var isPressed = false
    private var isWorkspaceChanged = false

    fun setDragging(dragging: Boolean) { isDragging = dragging }
    fun setMoveKeys(moving: Boolean) { isMovingKeys = moving }
    fun setPopupShown(shown: Boolean) { isPopupShown = shown }
    fun setRightButtonPressed(pressed: Boolean) { isRightButtonPressed = pressed }
    fun isWorkspaceChanged(): Boolean = isWorkspaceChanged

    /** A press on a key row begins. */
    fun beginPress() {
        isPressed = true
        // Cleared at each press, so a value left by an earlier gesture is not read.
        isWorkspaceChanged = false
    }

    /** Ends the flags of one step of a gesture and repaints the key rows. */
    fun resetFlags() {
        // isPressed and isDragging are kept, since the gesture goes on.
        isPopupShown = false
        isRightButtonPressed = false
        isMovingKeys = false
        refreshView()
    }

    /** Ends every flag of a gesture (keeping [workspaceChanged]) and updates the timeline. */
    fun resetFlagsAll(workspaceChanged: Boolean = false) {
        isPopupShown = false
        isRightButtonPressed = false
        isMovingKeys = false
        isPressed = false
        // Set from the argument, which defaults to false, and not carried over from before.
        isWorkspaceChanged = workspaceChanged
        // Scrolls to the current frame, then only repaints; the rows are not refreshed.
        updateView(false)
    }

    /** Closes the track edit a gesture left open (a workspace drag opens one on its first step). */
    fun clearPending() {
        // finishEdit runs only while an edit is open, that is between UNDO_BEGIN and UNDO_END or
        // UNDO_CANCEL.
        if (isEditing()) TrackEditUtils.finishEdit()
        isPressed = false
    }

    /** Ends a mouse action of the header. */
    fun finishMouseAction() {
        isRightButtonPressed = false
        isDragging = false
        // A light redraw: the palette is repainted without a new layout.
        redraw(false)
    }

    // ------------------------------------------------------------------ editing (undo)

    private var editing = false

    /**
     * The flag changes only through setEditing() and record().
     */
    fun isEditing(): Boolean = editing
    fun setEditing(value: Boolean) { editing = value }

    /** True while a track edit (undo step) is open. */
    fun isTrackEditing(): Boolean = editing

    /**
     * A step of an undoable edit of the timeline: an edit begins or ends, or an undo or redo of it
     * ran (the rows then show the data again).
     */
    fun record(action: UndoAction) {
        when (action) {
            // Only marks the edit as open; nothing is repainted until it ends.
            UndoAction.UNDO_BEGIN -> editing = true
            UndoAction.UNDO_END, UndoAction.UNDO_CANCEL -> {
                // An end and a cancel both close the edit the same way.
                editing = false
                refreshView()
            }
            // The data changed under the rows, so they take their states and values again, not
            // just a repaint.
            UndoAction.UNDO_EXECUTE -> refreshState()
            UndoAction.NOUNDO_EDITCHANGE -> refreshView()
        }
    }

    fun execute(command: TimelineCommand) {
        when (command) {
            // The only command; it runs the same path as an undo or redo recorded through
            // record().
            TimelineCommand.UNDO_EXECUTE -> record(UndoAction.UNDO_EXECUTE)
        }
    }

    // ------------------------------------------------------------------ refresh

    /**
     * Updates the timeline: the rows show the values at the current frame again.
     *
     * @param modelState the models of the scene are brought to the current frame
     * @param frameChanged the header and the key rows are repainted
     * @param recStateChanged the record state of the rows is applied again
     * @param needComePanelSelect the selection of the rows is applied again
     * @param updateRows the value rows update their values
     */
    fun refresh(
        modelState: Boolean = true,
        frameChanged: Boolean = true,
        recStateChanged: Boolean = true,
        needComePanelSelect: Boolean = true,
        updateRows: Boolean = true,
    ) {
        // Without a palette nothing is refreshed.
        val p = registeredPalette ?: return
        // The palette is captured before posting, so a later register() does not redirect this
        // refresh.
        UiThreads.instance.invokeNowOrLater {
            p.refreshTimeline(modelState, frameChanged, recStateChanged, needComePanelSelect, updateRows)
        }
    }

    /**
     * updateRows keeps its default of true here.
     */
    fun refreshPanels(modelState: Boolean, frameChanged: Boolean, recStateChanged: Boolean, needComePanelSelect: Boolean) =
        refresh(modelState, frameChanged, recStateChanged, needComePanelSelect)

    /** Update of a playback step: [playing] skips the model update the loop has done already. */
    fun updateState(
        modelState: Boolean,
        frameChanged: Boolean,
        recStateChanged: Boolean,
        needComePanelSelect: Boolean,
        playing: Boolean,
    ) = refresh(modelState && !playing, frameChanged, recStateChanged, needComePanelSelect)

    fun update() = refresh()

    /** The data of the rows changed (undo, freeze): the rows update their states and values. */
    fun refreshState() = refresh(modelState = true, frameChanged = true, recStateChanged = true, needComePanelSelect = true)

    /** Repaints the key rows and the header. */
    fun refreshView() {
        // Repaints only; values, layout and selection stay as they are.
        registeredPalette?.redraw(false)
    }

    /** Moves to [pos] and shows it (scrolling to it with [autoScroll]). */
    fun refreshAt(pos: Int, autoScroll: Boolean = true) {
        setCurrentFrame(pos)
        // Unlike selectKey, this also refreshes the rows, and it scrolls to [pos] when
        // [autoScroll] is set.
        updateView(true, autoScroll)
    }

    /** Updates the rows at the current frame; [autoScroll] scrolls the current frame into view. */
    fun updateView(rowsChanged: Boolean = true, autoScroll: Boolean = true) {
        val p = registeredPalette ?: return
        // Scrolls before the refresh, so the rows are drawn at the new position.
        if (autoScroll) p.scrollToFrame(currentFrame)
        // The refresh leaves out the record state and the row selection; without [rowsChanged]
        // there is only a repaint.
        if (rowsChanged) refresh(modelState = true, frameChanged = true, recStateChanged = false, needComePanelSelect = false)
        else p.redraw(false)
    }

    /** Repaints the palette; [full] also lays out its rows again. */
    fun redraw(full: Boolean = true) {
        registeredPalette?.redraw(full)
    }

    /** Lays out the rows again after rows were opened, closed, hidden or shown. */
    fun updateLayout(scroll: Boolean, rows: Boolean) {
        registeredPalette?.updateLayout(scroll, rows)
    }

    /** Builds the rows again ([tracks]: the track rows too), keeping the scroll unless [scroll]. */
    fun rebuild(scroll: Boolean = false, tracks: Boolean = true) {
        registeredPalette?.rebuild(scroll, tracks)
    }

    /** Rows were changed by another palette: lays them out and repaints. */
    fun notifyChanged() = updateLayout(false, true)

    /** Drops the selection and the gesture state after a change of mode. */
    fun reset() {
        // The anchor survives, as in clearKeySelection(); the drag modes are cleared so no row
        // keeps spreading shy or freeze.
        clearKeySelection()
        isDragging = false
        isMovingKeys = false
        dragShyMode = null
        dragFreezeMode = null
        refresh()
    }

    /** The inspector shows the values of the current frame again after the next change. */
    fun setNeedUpdateInspector() {
        // Always posted for later. The palette is looked up when the task runs, and the task does
        // nothing if there is none by then.
        UiThreads.instance.invokeLater { registeredPalette?.pack?.updateInspector() }
    }

    // ------------------------------------------------------------------ dialogs

    /** The loop setting dialog shown last; brought up again after an undo or redo of its change. */
    var loopSettingDialog: CWindow? = null

    fun openLoopSettingDialog() {
        // Nothing happens without a stored dialog. A window that is no longer displayable is not
        // shown again.
        val dialog = loopSettingDialog ?: return
        if (dialog.jWindow.isDisplayable) {
            dialog.isVisible = true
            dialog.jWindow.toFront()
        }
    }

    // ------------------------------------------------------------------ files dropped on the timeline

    /** Adds a model track for the model file [file] to the scene shown. */
    fun saveToFile(file: File, callback: ActionCallback) = palette.importFileAsTrack(file, callback)

    /** Adds a track for the model file [file] (moc3); a PSD is imported as the editor opens it. */
    fun saveFile(file: File, callback: ActionCallback) =
        if (AppContext.isPsdFile(file)) AppCtrlActions.loadFile(CEAppCtrl.getInstance(), file, callback)
        else palette.importFileAsTrack(file, callback)

    /** Adds a track for the legacy model file [file]. */
    fun exportFile(file: File, callback: ActionCallback) = palette.importFileAsTrack(file, callback)

    /** Adds a sound track for the sound file [file]. */
    fun exportFileCopy(file: File, callback: ActionCallback) = palette.importFileAsTrack(file, callback)

    /** Pixels per frame of the default zoom. */
    const val DEFAULT_SCALE = 8f

    /**
     * The bounds of the scale setter only; a scale read from the config at start can lie outside
     * them.
     */
    private const val MIN_SCALE = 1f
    private const val MAX_SCALE = 40f

    /** Width of the loop end strip left of frame 0. */
    private const val LOOP_END_WIDTH = 50

    /** Room right of the scene end for the handles of the tracks. */
    private const val WORKSPACE_MARGIN = 120
}
