package com.telvifen.cubism.view.palette.timeline

import app.text.Messages
import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.webSocket.ClippingMaskPool
import com.telvifen.cubism.doc.animation.CSceneInstance
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Group_Source
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_JavaSoundTrack_Source
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Moc3_Source
import com.telvifen.cubism.doc.animation.movie.track.resource.CResource_Linked_Sound
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.doc.animation.movie.track.UndoAddOrRemove_Track
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.CEMainFrameCtrl
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.palette.parameter.ui.ParameterSelectionListener
import com.telvifen.cubism.view.context.CEViewContext_SceneView
import com.telvifen.cubism.view.palette.timeline.Utils.FrameRate
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineColors
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineFreezeHelper
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineIcons
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.cubism.view.palette.timeline.Utils.TrackEditUtils
import com.telvifen.cubism.view.palette.timeline.insidePanel.AParentRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.ARowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.ATrackRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.Updatable
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.CombinedAttributeRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.graphEditor.GraphEditor
import com.telvifen.cubism.view.palette.timeline.insidePanel.group.GroupRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.group.GroupRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.headerPanel.HeaderRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.track.TrackRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.track.TrackRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.track.TrackStateButton
import com.telvifen.cubism.view.palette.timeline.loopAnimation.MinusScrollSettings
import com.telvifen.type.CColor
import com.telvifen.type.CPoint
import com.telvifen.type.CTrackGuid
import com.telvifen.ui.CWidget
import com.telvifen.ui.alignment.Orientation
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CSplitPane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CComboBox
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.control.CIconToggleButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CPopupMenuIconButtonSeparation
import com.telvifen.ui.control.CSlidableInt
import com.telvifen.ui.window.AppDialog
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.control.CTwoStateIconButton
import com.telvifen.ui.menu.CButtonMenu
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.ui.window.CWindow
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.GroupUndo
import com.telvifen.util.UUConfig
import com.telvifen.util.SwingTaskRunner
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads
import com.telvifen.util.async.ActionCallback
import com.telvifen.util.log.AppLogger
import java.awt.Rectangle
import java.awt.event.MouseEvent
import java.io.File
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

/**
 * The timeline palette: the tracks of the scene shown in the current scene view, their effects and
 * attributes as rows (names on the left, keys on the right under the frame header), the graph
 * editor of the selected attributes and the tool bar (playback, loop, grid, minus scroll, shy and
 * freeze rows, record).
 *
 * The rows on the left ([trackRowBox]) and their edit rows on the right ([editRowBox]) are built in
 * pairs and stay in the same order; the left column is the row header of [scrollPane], so both
 * scroll together vertically while only the keys scroll horizontally.
 */
class InternalCtrl_TimelinePalette(
    val mainFrameCtrl: CEMainFrameCtrl,
    val appCtrl: CEAppCtrl,
) {
    /** Grid lines of the key rows. */
    enum class GridOption {
        /**
         * The chosen option is saved in the config under timelinePalette.timeline.grid_option.
         */
        NO_GRID,
        PER_FRAME,
        PER_5FRAME,
        PER_SECOND,
        FRAME_STEP,
    }

    /** Rows hidden by the hide button. */
    enum class HideMode {
        NONE,
        HIDE_SHY_ROWS,
        HIDE_UNSELECTED_OBJECTS,
    }

    val pack: CECompletePack get() = appCtrl.completePack

    fun completePack(): CECompletePack = pack
    fun appCtrl(): CEAppCtrl = appCtrl

    /** Shortcuts of the actions (for the tooltips). */
    val shortcuts: CECompletePack get() = pack

    val window: CWindow get() = mainFrameCtrl.mainFrame

    val viewContext: CEViewContext? get() = pack.currentViewContext

    val sceneView: CEViewContext_SceneView? get() = viewContext as? CEViewContext_SceneView

    // ------------------------------------------------------------------ scene

    /** The scene shown (of the current scene or form animation view). */
    var sceneInstance: CSceneInstance? = null
        private set

    /** The scene instance the palette edits (also the target of the freeze mode). */
    val currentTarget: CSceneInstance get() = sceneInstance ?: error("no scene is shown in the timeline")

    val sceneSource: CSceneSource get() = currentTarget.source

    fun movieSource(): CSceneSource = sceneSource

    fun movie(): CSceneInstance = currentTarget

    val currentScene: CSceneSource get() = sceneSource

    val document: CSceneDocument get() = TimelineState.document

    fun getAllTracks(): List<ICMvTrack_Source> = sceneInstance?.source?.allTracks ?: emptyList()

    // ------------------------------------------------------------------ widgets

    private val root = CVBox()

    /** Left column: the track rows. */
    private val trackRowBox = CVBox()

    /** Right column: the key rows; the current frame line is drawn over them. */
    private val editRowBox = CVBox()

    private val scrollPane = CScrollPane()

    private val headerPanel = HeaderRowEditPanel()

    private val headerTitle = CLabel()

    val graphEditor = GraphEditor()

    private val splitPane = CSplitPane(Orientation.VERTICAL)

    fun rootPane(): CVBox = root

    /** Paints the palette again. */
    fun repaint() = root.repaint()
    fun trackRowBox(): CVBox = trackRowBox
    fun editRowBox(): CVBox = editRowBox
    fun scrollPane(): CScrollPane = scrollPane
    fun graphEditor(): GraphEditor = graphEditor

    /** The rows on the left. */
    val trackPanel: CVBox get() = trackRowBox

    /** The key rows on the right. */
    val editPanel: CVBox get() = editRowBox

    val timelineCanvas: CVBox get() = editRowBox
    val scrollWidget: CVBox get() = editRowBox
    val canvas: CVBox get() = editRowBox
    val body: CVBox get() = editRowBox
    val header: HeaderRowEditPanel get() = headerPanel

    fun getKeyArea(): CVBox = editRowBox
    fun getTrackArea(): CVBox = editRowBox

    /** The curve presets of the selected keys (in the graph editor). */
    val curveBox: GraphEditor get() = graphEditor

    /** True while keys of curves are selected, which the curve presets apply to. */
    val isCurveEnabled: Boolean get() = graphEditor.hasSelectedKeys()

    /** The mouse on the track rows; the actions of its right-click menu act on a track. */
    val mouseHandler = TimelineMouseHandler(this)

    /** Width of the names of the attribute rows, dragged at the dividers of the rows. */
    val nameWidthListener: ParameterSelectionListener = object : ParameterSelectionListener {
        // The initial width of the name labels, before any drag.
        override var selectedIndex: Int = 94

        override fun notifySelection(kind: Int, notify: Boolean) {
            // Clamped to 40..TRACK_COLUMN_WIDTH-120 (40..280 for 400), e.g. a drag to 500 gives
            // 280.
            selectedIndex = kind.coerceIn(40, TRACK_COLUMN_WIDTH - 120)
            for (row in TimelineState.attributeRowPanels) row.setNameLabelSize(selectedIndex)
        }
    }

    // ------------------------------------------------------------------ tool bar state

    private val playButton = CTwoStateIconButton(TimelineIcons.playIcon(), TimelineIcons.pauseIcon())

    fun getPlayButton(): CTwoStateIconButton? = playButton

    private val loopButton = CIconToggleButton(TimelineIcons.loopIcon())

    val isLooping: Boolean get() = loopButton.isSelected

    /** Playback speed in percent. */
    private val speedCombo = CComboBox(listOf(25, 50, 100, 200))

    fun currentZoom(): Int = speedCombo.selectedItem ?: 100

    /** Mode of the inspector (timeline keys or model values). */
    var editMode: CTwoStateIconButton? = null
        private set

    private val recordButton = CIconToggleButton(TimelineIcons.recordIcon())

    /** Record: values changed in the canvas or the inspector become keys at the current frame. */
    var isEditMode: Boolean = false
        set(value) {
            field = value
            if (recordButton.isSelected != value) recordButton.isSelected = value
        }

    /**
     * The playback thread clears this flag in its finally while the UI thread reads it.
     */
    @Volatile
    var isPlaying: Boolean = false
        /**
         * The getter gets another JVM name, so it does not clash with the function isPlaying().
         */
        @JvmName("isPlayingValue") get

    fun isPlaying(): Boolean = isPlaying

    private var pending = false

    /** True while a setting waits to be confirmed (the custom minus scroll range). */
    fun isPending(): Boolean = pending

    fun setPending(value: Boolean) {
        pending = value
    }

    /** Rows hidden by the hide button. */
    var hideMode: HideMode = HideMode.NONE
        private set

    init {
        // Registered before the widgets are built.
        TimelineState.register(this)
        buildGui()
    }

    // ------------------------------------------------------------------ building the palette

    private fun buildGui() {
        trackRowBox.backgroundColor = TimelineColors.indentColor()
        trackRowBox.prefWidth = TRACK_COLUMN_WIDTH
        editRowBox.backgroundColor = TimelineColors.themeTertiary
        editRowBox.setOnRepaint { painter ->
            // the frame grid of the grid option, from frame 0 (none without a division, nor with lines under 4 pixels apart)
            val step = TimelineState.gridDivision
            painter.setColor(TimelineColors.gridCol)
            // FRAME_STEP (-1) and NO_GRID (Int.MAX_VALUE) draw no grid here.
            if (step in 1 until Int.MAX_VALUE && TimelineState.pixelsFor(step) >= 4) {
                // The first line is rounded down to a multiple of step, e.g. start 23 with step 5
                // gives 20, 25, 30 and so on.
                for (f in TimelineState.visibleStart().coerceAtLeast(0) / step * step..TimelineState.visibleEnd() step step) {
                    painter.drawLine(TimelineState.originX + TimelineState.pixelsFor(f), 0, TimelineState.originX + TimelineState.pixelsFor(f), editRowBox.height)
                }
            }
            // The current frame line is drawn after the grid, so it lies over it.
            val x = TimelineState.originX + TimelineState.pixelsFor(TimelineState.currentFrame)
            painter.setColor(TimelineColors.themeHighlight)
            painter.drawLine(x, 0, x, editRowBox.height)
        }

        headerTitle.text = ""
        // As the row header, the track rows scroll vertically with the keys but not horizontally.
        scrollPane.jScrollPane.setRowHeaderView(trackRowBox.jComponent)
        scrollPane.jScrollPane.setColumnHeaderView(headerPanel.jComponent)
        scrollPane.jScrollPane.setCorner(javax.swing.ScrollPaneConstants.UPPER_LEFT_CORNER, headerTitle.jComponent)
        scrollPane.setViewportView(editRowBox)
        scrollPane.jScrollPane.verticalScrollBar.unitIncrement = 16
        scrollPane.jScrollPane.horizontalScrollBar.unitIncrement = 16
        // The horizontal bar is resized on every resize of the pane.
        scrollPane.setOnComponentResized(HorizontalScrollBarResizer(scrollPane))
        trackRowBox.jComponent.addMouseListener(mouseHandler)
        trackRowBox.jComponent.addMouseMotionListener(mouseHandler)
        scrollPane.jComponent.addMouseListener(mouseHandler)

        splitPane.first = scrollPane
        splitPane.second = graphEditor
        // The key rows take 70% of any extra height.
        splitPane.jSplitPane.resizeWeight = 0.7
        // the key rows get their share from the first layout on, not only what the graph editor's height leaves
        splitPane.jSplitPane.setDividerLocation(0.7)

        root.setVgrow(splitPane, FillPolicy.ALWAYS)
        with(root) {
            +splitPane
            +buildToolBar()
        }
    }

    private fun buildToolBar(): CHBox {
        val bar = CHBox()
        bar.prefHeight = 30

        // Playback
        playButton.setNeedAutoChangeStateOnAction(false)
        playButton.toolTipText = Messages.identity("Play / Stop")
        playButton.addOnAction { if (isPlaying) stop() else play() }
        playButton.setOnMousePressed(ResetThinningOnPlayPress)
        val rewind = CIconButton(TimelineIcons.rewindIcon()) { stop(); TimelineState.refreshAt(sceneInstance?.source?.movieInfo?.workspaceStart ?: 0) }
        rewind.toolTipText = Messages.identity("Back to the start of the workspace")
        loopButton.toolTipText = Messages.identity("Loop playback")
        // Looping is on when nothing is saved.
        loopButton.isSelected = UUConfig["timelinePalette.timeline.loop", true] as Boolean
        loopButton.addOnAction { UUConfig["timelinePalette.timeline.loop"] = loopButton.isSelected }
        speedCombo.selectedItem = 100
        speedCombo.prefWidth = 64
        val resetAudio = CIconButton(TimelineIcons.stopSoundIcon()) { FrameRate.stopPlayback() }
        resetAudio.setOnMouseEntered(UpdateShortcutTooltip(resetAudio, this))

        // Grid
        val gridMenu = ContextMenu()
        val gridItems = listOf(
            GridOption.NO_GRID to "No grid", GridOption.PER_FRAME to "Every frame", GridOption.PER_5FRAME to "Every 5 frames",
            GridOption.PER_SECOND to "Every second", GridOption.FRAME_STEP to "Frame steps",
        )
        // A missing or unreadable saved value gives PER_FRAME.
        val savedGrid = UUConfig["timelinePalette.timeline.grid_option", GridOption.PER_FRAME] as? GridOption ?: GridOption.PER_FRAME
        for ((option, key) in gridItems) {
            val item = CCheckMenuItem(Messages.identity(key))
            item.addOnAction(
                when (option) {
                    GridOption.NO_GRID -> SelectNoGrid(gridMenu, item)
                    GridOption.PER_FRAME -> SelectPerFrame(gridMenu, item)
                    GridOption.PER_5FRAME -> SelectPer5Frames(gridMenu, item)
                    GridOption.PER_SECOND -> SelectPerSecond(gridMenu, item)
                    GridOption.FRAME_STEP -> SelectFrameStep(gridMenu, item)
                }
            )
            item.isSelected = option == savedGrid
            gridMenu.addMenuItem(item)
        }
        // Applied at build time, so the grid is drawn before any menu click.
        applyGrid(savedGrid)
        val gridButton = CIconButton(TimelineIcons.gridIcon())
        gridButton.toolTipText = Messages.identity("Grid")
        // The menu opens on press.
        gridButton.setOnMousePressed(ShowMenuAbove(gridMenu, gridButton))

        // Minus scroll (the loop range shown before frame 0)
        val minusScroll = CPopupMenuIconButtonSeparation(TimelineIcons.minusScrollIcon())
        minusScroll.isSelected = MinusScrollSettings.isShowMinusScroll
        minusScroll.addOnAction(ToggleMinusScroll(this, minusScroll))
        val loopMenu = ContextMenu()
        val loopModes = listOf(
            MinusScrollSettings.MinusScrollMode.DURATION, MinusScrollSettings.MinusScrollMode.DURATION_SECOND_5,
            MinusScrollSettings.MinusScrollMode.SECOND_3, MinusScrollSettings.MinusScrollMode.SECOND_5,
            MinusScrollSettings.MinusScrollMode.SECOND_10, MinusScrollSettings.MinusScrollMode.SECOND_20,
            MinusScrollSettings.MinusScrollMode.SECOND_30, MinusScrollSettings.MinusScrollMode.SECOND_60,
            MinusScrollSettings.MinusScrollMode.CUSTOM,
        )
        for (mode in loopModes) {
            val item = CCheckMenuItem(loopModeLabel(mode))
            item.addOnAction(
                when (mode) {
                    MinusScrollSettings.MinusScrollMode.DURATION -> SelectLoopDuration(item, this, loopMenu)
                    MinusScrollSettings.MinusScrollMode.DURATION_SECOND_5 -> SelectLoopDurationPlus5Seconds(item, this, loopMenu)
                    MinusScrollSettings.MinusScrollMode.SECOND_3 -> SelectLoop3Seconds(item, this, loopMenu)
                    MinusScrollSettings.MinusScrollMode.SECOND_5 -> SelectLoop5Seconds(item, this, loopMenu)
                    MinusScrollSettings.MinusScrollMode.SECOND_10 -> SelectLoop10Seconds(item, this, loopMenu)
                    MinusScrollSettings.MinusScrollMode.SECOND_20 -> SelectLoop20Seconds(item, this, loopMenu)
                    MinusScrollSettings.MinusScrollMode.SECOND_30 -> SelectLoop30Seconds(item, this, loopMenu)
                    MinusScrollSettings.MinusScrollMode.SECOND_60 -> OnSecond60Selected(item, this, loopMenu)
                    MinusScrollSettings.MinusScrollMode.CUSTOM -> OnCustomRangeSelected(this, item, loopMenu)
                }
            )
            // Only the item of the current setting starts checked.
            item.isSelected = mode == MinusScrollSettings.minusScrollSetting
            loopMenu.addMenuItem(item)
        }
        minusScroll.addOnMenuAction(ShowLoopModeMenu(loopMenu, minusScroll))

        // Playback thinning
        val thinning = CPopupMenuIconButtonSeparation(TimelineIcons.thinningIcon())
        thinning.addOnMenuAction(ShowThinningMenu(thinning))
        thinning.leftButton.setOnMousePressed(ResetThinningOnThinningPress)

        // Shy rows and hidden objects
        val hide = CPopupMenuIconButtonSeparation(TimelineIcons.shyButtonMainIcon())
        hide.toolTipText = Messages.translate("CUB3-1150")
        hide.addOnAction {
            // The button switches between NONE and shy rows; from HIDE_UNSELECTED_OBJECTS it goes
            // to NONE.
            applyHideMode(hide, if (hideMode == HideMode.NONE) HideMode.HIDE_SHY_ROWS else HideMode.NONE)
        }
        val hideMenu = ContextMenu()
        val hideUnselected = CCheckMenuItem(Messages.identity("Hide unselected objects"))
        hideUnselected.addOnAction {
            if (hideUnselected.isSelected) OnRestoreSelection(hideUnselected, this).invoke(it)
            else OnDeselect(hideUnselected, this, hide).invoke(it)
        }
        // restoreAction is set only here; it is lateinit and set during init through buildGui.
        restoreAction = HideUnselectedIfChecked(hideUnselected, this, hide)
        hideMenu.addMenuItem(hideUnselected)
        hideMenu.addMenuItem(CMenuItem(Messages.identity("Make all rows shy"), onAction = ShyAllRows()))
        hideMenu.addMenuItem(CMenuItem(Messages.identity("Show all rows")) { resetShyStates(hide) })
        hide.addOnMenuAction(OnMenuShown(hideUnselected, this, hideMenu, hide))

        // Freeze
        val freeze = CPopupMenuIconButtonSeparation(TimelineIcons.freezeButtonMainIcon())
        freeze.toolTipText = Messages.translate("CUB3-3162")
        freeze.addOnAction(ToggleFreezeMode)
        val freezeMenu = ContextMenu()
        freezeMenu.addMenuItem(CMenuItem(Messages.identity("Freeze all"), onAction = FreezeAll))
        freezeMenu.addMenuItem(CMenuItem(Messages.identity("Unfreeze all"), onAction = OnClearSelection))
        freezeMenu.addMenuItem(CMenuItem(Messages.identity("Freeze selected"), onAction = FreezeSelected))
        freezeMenu.addMenuItem(CMenuItem(Messages.identity("Freeze unselected"), onAction = OnFreezeUnselected))
        freeze.addOnMenuAction(ShowSeparationMenu(freezeMenu, freeze))

        // Inspector mode, parameter control tracking, record, curve presets, zoom
        val mode = CTwoStateIconButton(TimelineIcons.mainModeIcon(), TimelineIcons.subModeIcon())
        mode.setNeedAutoChangeStateOnAction(false)
        mode.state = if (TimelineState.isMainMode) CTwoStateIconButton.ButtonState.MAIN else CTwoStateIconButton.ButtonState.SUB
        editMode = mode
        mode.addOnAction(ToggleMainMode("timelinePalette.timeline.main_mode", this))
        val tracking = CIconButton(TimelineIcons.trackingIcon())
        // The selected state is the inverse of TimelineState.isOptionEnabled.
        tracking.isSelected = !TimelineState.isOptionEnabled
        tracking.addOnAction(ToggleParamCtrlTracking(tracking, "timelinePalette.timeline.param_ctrl_tracking"))
        recordButton.toolTipText = Messages.identity("Record values as keys")
        recordButton.addOnAction(OnToggleChanged(recordButton, this))
        val curve = CIconButton(TimelineIcons.curveIcon())
        curve.toolTipText = Messages.identity("Curve presets")
        curve.addOnAction(ShowCurvePresetMenu(curve, this))
        val zoom = CIconButton(TimelineIcons.zoomIcon())
        zoom.setOnMousePressed(ShowZoomPopup(zoom, TimelinePopup()))

        // Adding tracks
        val addMenu = CButtonMenu(TimelineIcons.addTrackIcon())
        addMenu.add(CMenuItem(Messages.identity("Add model track...")) { addModelTrackFromFile() })
        addMenu.add(CMenuItem(Messages.identity("Group")) { addGroupTrackWithName() })
        addMenu.setOnMouseEntered(ApplyThemeBackground(addMenu))
        addMenu.setOnMouseExited(ApplyAltThemeBackground(addMenu))

        val spacer = CSpacer()
        bar.setHgrow(spacer, FillPolicy.ALWAYS)
        with(bar) {
            +rewind; +playButton; +loopButton; +speedCombo; +resetAudio
            +spacer
            +addMenu; +hide; +freeze; +recordButton; +mode; +tracking; +curve; +gridButton; +minusScroll; +thinning; +zoom
        }
        return bar
    }

    private fun loopModeLabel(mode: MinusScrollSettings.MinusScrollMode): String = Messages.identity(
        when (mode) {
            MinusScrollSettings.MinusScrollMode.DURATION -> "Scene duration"
            MinusScrollSettings.MinusScrollMode.DURATION_SECOND_5 -> "Scene duration + 5 s"
            MinusScrollSettings.MinusScrollMode.CUSTOM -> "Custom..."
            else -> "${mode.value} s"
        }
    )

    /** The action [TimelineUtils.getRestoreAction] gives: applies the hiding of unselected objects again. */
    lateinit var restoreAction: () -> Unit
        private set

    // ------------------------------------------------------------------ scene and rows

    /** Shows [scene] (another scene stops the playback); [rebuild] builds its rows again even when it is already shown. */
    fun setSceneInstance(scene: CSceneInstance, rebuild: Boolean) {
        // Playback stops before another scene is shown, because the playback thread holds the
        // scene it started with.
        if (scene !== sceneInstance) stop()
        if (scene !== sceneInstance || rebuild) {
            sceneInstance = scene
            headerTitle.text = scene.source.sceneName
            rebuild(scroll = false, tracks = true)
        } else {
            // The same scene without rebuild only refreshes the values at the current frame.
            refreshTimeline()
        }
    }

    /** Builds the rows again ([rebuild]) when the scene shown is [source]. */
    fun setSceneInstance(source: CSceneSource, rebuild: Boolean) {
        val scene = sceneInstance ?: return
        // Only the scene shown, matched by identity, is rebuilt.
        if (scene.source === source) setSceneInstance(scene, rebuild)
    }

    /** Updates the palette for [scene] (shows it when another one is shown). */
    fun update(scene: CSceneInstance, force: Boolean = false) {
        if (scene !== sceneInstance || force) setSceneInstance(scene, true)
        else TimelineState.refresh()
    }

    fun updateScene(scene: CSceneInstance, rebuild: Boolean) = setSceneInstance(scene, rebuild)

    fun rebuild(scene: CSceneInstance, rebuild: Boolean) = setSceneInstance(scene, rebuild)

    /** Builds the rows again for the scene shown. */
    fun reinit() {
        rebuild(scroll = false, tracks = true)
    }

    fun reload() = reinit()

    fun resetRows() = updateTrackRows()

    /** Applies the scene shown to the form animation key of the inspector or the timeline. */
    fun setInspectorOrTimelineKey(scene: CSceneInstance, rebuild: Boolean) {
        setSceneInstance(scene, rebuild)
        pack.updateInspector()
    }

    /**
     * Builds the rows again: [tracks] the track rows (else only their order numbers), [scroll]
     * scrolls back to the start.
     */
    fun rebuild(scroll: Boolean, tracks: Boolean) {
        if (tracks) {
            // The registered rows are cleared before the new rows are added, so rows from the old
            // build are not kept.
            TimelineState.clearRows()
            trackRowBox.removeAll()
            editRowBox.removeAll()
            sceneInstance?.source?.rootTrack?.let { rootTrack ->
                for (track in rootTrack.childTracks) addTrackRows(track, trackRowBox, editRowBox)
            }
        }
        updateTrackRows()
        // Scrolls back to the start.
        if (scroll) scrollPane.jScrollPane.viewport.viewPosition = java.awt.Point(0, 0)
        TimelineState.refresh()
    }

    fun rebuildRows() = rebuild(scroll = false, tracks = true)

    /** Adds the rows of [track] (a group with the rows of its children) to the two columns. */
    private fun addTrackRows(track: ICMvTrack_Source, rows: CVBox, editRows: CVBox) {
        if (track is CMvTrack_Group_Source) {
            val editPanel = GroupRowEditPanel(track)
            val row = GroupRowPanel(track, editPanel, this)
            rows.add(row)
            editRows.add(editPanel)
            // The rows of the tracks in the group are indented (as the drops of rows expect).
            for (child in track.childTracks) {
                val childRows = CVBox()
                // The child's edit rows go into the group's own edit box; a null childVBox throws
                // here.
                addTrackRows(child, childRows, editPanel.childVBox!!)
                // The children are copied first, because each is removed while the loop runs.
                for (w in childRows.children.toList()) {
                    childRows.remove(w)
                    val box = CHBox()
                    with(box) {
                        +CSpacer().apply { prefWidth = 16; backgroundColor = TimelineColors.indentColor() }
                    }
                    box.setHgrow(w, FillPolicy.ALWAYS)
                    box.add(w)
                    row.childVbox.add(box)
                }
            }
        } else {
            val editPanel = TrackRowEditPanel(track)
            rows.add(TrackRowPanel(track, editPanel, this))
            editRows.add(editPanel)
        }
    }

    /**
     * Numbers the edit rows from top to bottom (the order of a key selection) and applies the
     * hiding of rows.
     */
    fun updateTrackRows() {
        var order = 0
        // Numbers follow traversal order; a combined row takes two, e.g. A, combined B, C gives 0,
        // 1 and 2, 3.
        for (w in editRowBox.traverse()) {
            if (w !is ARowEditPanel) continue
            w.orderNumber = order++
            if (w is CombinedAttributeRowEditPanel) w.orderNumberSec = order++
        }
        // Hidden rows still get numbers, because numbering runs before visibility is applied.
        applyRowVisibility()
        trackRowBox.revalidate()
        editRowBox.revalidate()
        updateWorkspaceSize()
        headerPanel.repaint()
        editRowBox.repaint()
    }

    /** Lays out the rows again after rows were opened or closed. */
    fun updateLayout(scroll: Boolean, rows: Boolean) {
        if (rows) applyRowVisibility()
        trackRowBox.revalidate()
        editRowBox.revalidate()
        if (scroll) scrollToFrame(TimelineState.currentFrame)
        redraw(false)
    }

    /** Sets the width of the key rows to the scene length. */
    private fun updateWorkspaceSize() {
        val width = TimelineState.workspaceWidth()
        editRowBox.prefWidth = width
        headerPanel.prefWidth = width
        editRowBox.revalidate()
        headerPanel.revalidate()
    }

    /** Repaints the header and the key rows; [full] also lays them out again. */
    fun redraw(full: Boolean) {
        if (full) updateWorkspaceSize()
        headerPanel.repaint()
        editRowBox.repaint()
        graphEditor.repaint()
    }

    /** Repaints after the visibility of a track changed. */
    fun updateTrackVisibility() {
        sceneView?.repaintCanvas()
        trackRowBox.repaint()
        editRowBox.repaint()
    }

    /** Scrolls the key rows so that [frame] is visible. */
    fun scrollToFrame(frame: Int) {
        val x = TimelineState.originX + TimelineState.pixelsFor(frame)
        val view = scrollPane.jScrollPane.viewport
        val pos = view.viewPosition
        // Scrolls only when the frame is outside the view, with 20 px kept at the right. The 40 px
        // rectangle centres the frame.
        if (x < pos.x || x > pos.x + view.width - 20) {
            // pos.y - editRowBox.y keeps the vertical scroll as it is.
            editRowBox.jPanel.scrollRectToVisible(Rectangle(x - 20, pos.y - editRowBox.y, 40, 1))
        }
    }

    fun refreshTimeline() = refreshTimeline(true, true, true, true, true)

    fun refresh() = TimelineState.refresh()

    /** True while nothing can be edited (no scene is shown). */
    fun isLocked(): Boolean = TimelineState.isLocked()

    /**
     * Shows the current frame: [modelState] brings the scene to it, [updateRows] updates the values
     * of the rows, [frameChanged] repaints the header and the keys.
     */
    fun refreshTimeline(
        modelState: Boolean,
        frameChanged: Boolean,
        recStateChanged: Boolean,
        needComePanelSelect: Boolean,
        updateRows: Boolean,
    ) {
        val scene = sceneInstance
        if (modelState && scene != null) {
            scene.update(viewContext, scene.getCurrentTime().framePos)
            sceneView?.repaintCanvas()
        }
        // Frames skipped while playing do not update the rows; the header and keys are still
        // repainted.
        val thinned = isPlaying && ClippingMaskPool.skipFrame()
        if ((updateRows || recStateChanged || needComePanelSelect) && !thinned) {
            for (w in trackRowBox.traverse()) if (w is Updatable) w.update()
        }
        if (frameChanged) {
            headerPanel.repaint()
            editRowBox.repaint()
        }
        graphEditor.updateGraphEditor()
    }

    fun refreshScene() {
        sceneView?.resetSceneInstance()
        refreshTimeline()
    }

    /** Takes over the timeline information (scroll and scale) before the layout changes. */
    fun syncTimelineInfo() {
        // The frame at the left edge is read before the scale changes and scrolled back to after
        // the layout, clamped at 0.
        val frame = TimelineState.pixelToFrame(scrollPane.jScrollPane.viewport.viewPosition.x.toFloat())
        UiThreads.instance.invokeLater {
            updateWorkspaceSize()
            val x = TimelineState.originX + TimelineState.pixelsFor(frame)
            scrollPane.jScrollPane.viewport.viewPosition = java.awt.Point(x.coerceAtLeast(0), scrollPane.jScrollPane.viewport.viewPosition.y)
        }
    }

    fun refreshExpandButton() {
        trackRowBox.repaint()
    }

    /** Sets the current frame of the scene shown (also that of its form animation) and brings the scene to it. */
    fun setCurrentFrame(frame: Int) {
        val scene = sceneInstance ?: return
        UiThreads.instance.invokeAndReturn {
            // The frame is stored as the selection end of the timeline info.
            scene.source.timelineInfo.selectionEnd = frame
            scene.update(viewContext, frame)
            headerPanel.repaint()
            editRowBox.repaint()
        }
    }

    // ------------------------------------------------------------------ playback

    /** Plays the workspace of the scene shown at its frame rate (looping with [isLooping]). */
    fun play() {
        val scene = sceneInstance ?: return
        // A second play while playing does nothing.
        if (isPlaying) return
        // The flag is set before the thread starts, so a quick second call returns.
        isPlaying = true
        playButton.state = CTwoStateIconButton.ButtonState.SUB
        FrameRate.reset()
        FrameRate.zoomScale = currentZoom()
        // A daemon thread, so playback does not keep the JVM running.
        thread(name = "TimelinePlayback", isDaemon = true) {
            try {
                PlayLoop(scene, this, Ref.BooleanRef()).invoke()
            } catch (e: InterruptedException) {
                AppLogger.info("timeline playback interrupted")
            } finally {
                // The flag and button are reset even when the loop ends by an exception. The
                // button is reset on the UI thread.
                isPlaying = false
                UiThreads.instance.invokeLater {
                    playButton.state = CTwoStateIconButton.ButtonState.MAIN
                    TimelineState.refresh()
                }
            }
        }
    }

    /** Stops the playback. */
    fun stop() {
        if (!isPlaying) return
        isPlaying = false
        FrameRate.stopPlayback()
        playButton.state = CTwoStateIconButton.ButtonState.MAIN
    }

    // ------------------------------------------------------------------ tool bar actions

    /** Asks for the custom minus scroll range (in seconds); [isPending] stays true unless it is confirmed. */
    fun showCustomRangeDialog() {
        val slider = CSlidableInt(MinusScrollSettings.minusScrollCustomRange)
        // The range is 1 to 600 seconds.
        slider.min = 1
        slider.max = 600
        setPending(true)
        val dialog = AppDialog(window)
        // The modal dialog blocks until it is closed.
        dialog.dialog.jDialog.isModal = true
        dialog.setMainWidget(slider)
        dialog.setOkCondition(OnValueConfirmed(slider, this))
        dialog.show2(BoundsKeyManager.BoundsKey.MinusScrollCustomRangeDialog)
    }

    /** Applies the minus scroll range [mode] chosen with [item] of [menu]. */
    fun onLoopModeSelected(menu: ContextMenu, mode: MinusScrollSettings.MinusScrollMode, item: CCheckMenuItem) {
        // The left-edge frame is saved before the range changes the origin.
        syncTimelineInfo()
        MinusScrollSettings.minusScrollSetting = mode
        // Only the chosen item stays checked.
        for (mi in menu.menuItems) mi.isSelected = false
        item.isSelected = true
        TimelineUtils.refresh()
        refreshTimeline()
    }

    private fun applyGrid(option: GridOption) {
        TimelineState.setGridOption(option)
        TimelineState.setGridDivision(
            when (option) {
                GridOption.NO_GRID -> Integer.MAX_VALUE
                GridOption.PER_FRAME -> 1
                GridOption.PER_5FRAME -> 5
                // Before any scene is shown (as at build time), per second uses 30.
                GridOption.PER_SECOND -> sceneInstance?.source?.movieInfo?.fpsInt ?: 30
                GridOption.FRAME_STEP -> -1
            }
        )
    }

    /** Hides rows by [mode]; the button [separation] shows whether rows are hidden. */
    fun applyHideMode(separation: CPopupMenuIconButtonSeparation, mode: HideMode) {
        hideMode = mode
        separation.isSelected = mode != HideMode.NONE
        updateLayout(false, true)
    }

    /** Shows the hiding of unselected objects as [selected] on [separation]. */
    fun applySelectionState(separation: CPopupMenuIconButtonSeparation, selected: Boolean) {
        // The button stays selected while any hide mode is set.
        separation.isSelected = selected || hideMode != HideMode.NONE
        updateLayout(false, true)
    }

    /** Shows every row again. */
    fun resetShyStates(separation: CPopupMenuIconButtonSeparation) {
        hideMode = HideMode.NONE
        separation.isSelected = false
        updateLayout(false, true)
    }

    /** Shows or hides the rows by the hide mode (shy rows, or rows of objects not selected). */
    private fun applyRowVisibility() {
        // The selected guids are collected once per pass, only when they are needed.
        val selected = if (hideMode == HideMode.HIDE_UNSELECTED_OBJECTS) selectedObjectGuids() else null
        for (row in TimelineState.attributeRowPanels) {
            val hidden = when (hideMode) {
                HideMode.NONE -> false
                HideMode.HIDE_SHY_ROWS -> row.shyInHierarchy()
                HideMode.HIDE_UNSELECTED_OBJECTS -> selected != null && !selected.contains(row.attr.guid)
            }
            row.isVisible = !hidden
            // Both halves of a row hide together, so the columns stay aligned.
            row.editRow.isVisible = !hidden
        }
        for (folder in TimelineState.parameterFolderRows) {
            val hidden = hideMode == HideMode.HIDE_SHY_ROWS && folder.shyInHierarchy()
            folder.isVisible = !hidden
            folder.editPanel.isVisible = !hidden
        }
    }

    private fun selectedObjectGuids(): Set<Any> = trackRowBox.traverse().asSequence()
        .filterIsInstance<TrackRowPanel>()
        .flatMap { (it.absTrackRowEditPanel as? TrackRowEditPanel)?.selectedObjectGuids ?: emptyList() }
        .toSet()

    /** Adds a group track named in [field] under the root track. */
    fun addGroupTrack(field: CTextField) {
        // A blank name gives "Group".
        val name = field.text.trim().ifEmpty { Messages.identity("Group") }
        val group = CMvTrack_Group_Source(sceneSource, name, CTrackGuid(), true)
        // New tracks go at index 0, the top of the root.
        addTrack(sceneSource.rootTrack, group, 0, true)
        rebuild(scroll = false, tracks = true)
        refreshScene()
    }

    private fun addGroupTrackWithName() {
        if (sceneInstance == null) return
        val name = UUOption.promptText(Messages.identity("Group"), Messages.identity("Group")) ?: return
        val field = CTextField(name)
        TextFieldAction(this, field).invoke()
    }

    private fun addModelTrackFromFile() {
        if (sceneInstance == null) return
        val chooser = javax.swing.JFileChooser()
        chooser.fileFilter = AppContext.modelFileFilter()
        // A cancelled chooser adds nothing.
        if (chooser.showOpenDialog(window.jWindow) != javax.swing.JFileChooser.APPROVE_OPTION) return
        importFileAsTrack(chooser.selectedFile, SwingTaskRunner.ensureContext(null))
    }

    /** Adds a track made from [file] (a model, moc3 or sound file) to the scene shown. */
    fun importFileAsTrack(file: File, callback: ActionCallback) {
        if (sceneInstance == null) return
        if (AppContext.isSoundFile(file)) {
            // An existing resource for the file is reused; otherwise a new one is made.
            val resource = sceneSource.resourceManager.getResourceFor(file) as? CResource_Linked_Sound<*>
                ?: CResource_Linked_Sound<Any?>(file)
            val track = CMvTrack_JavaSoundTrack_Source(sceneSource, file.nameWithoutExtension, resource, sceneSource.movieInfo, GVector2(0f, 0f))
            addTrack(sceneSource.rootTrack, track, 0, true)
            UiThreads.instance.invokeNowOrLater { rebuild(scroll = false, tracks = true) }
            return
        }
        val isMoc3 = file.extension.equals(AppContext.getMoc3Extension(), true)
        if (!AppContext.isModelFile(file) && !isMoc3) {
            AppLogger.info("not supported in the timeline : $file")
            return
        }
        val track = if (isMoc3) CMvTrack_Moc3_Source.create(sceneSource, file) else {
            val loaded = Ref.ObjectRef<CMvTrack_Live2DModel_Source?>()
            ModelSourceLoader(loaded, this, file).invoke(callback)
            // When the model does not load, nothing is added.
            loaded.element ?: return
        }
        addTrack(sceneSource.rootTrack, track, 0, true)
        UiThreads.instance.invokeNowOrLater { rebuild(scroll = false, tracks = true) }
    }

    /** Makes a model track of the model file [file] for the scene shown. */
    fun importLive2DModel(file: File, callback: ActionCallback): CMvTrack_Live2DModel_Source? =
        try {
            CMvTrack_Live2DModel_Source.create(sceneSource, file)
        } catch (e: Exception) {
            AppLogger.error("cannot load the model $file" + " : " + e)
            UUOption.showInformationOnFrame(Messages.translate("CUB3-2034"))
            null
        }

    /**
     * Adds ([isAdd]) [track] to [parent] at [index], or removes it, as one undoable edit of the
     * scene document.
     */
    fun addTrack(parent: CMvTrack_Group_Source, track: ICMvTrack_Source, index: Int, isAdd: Boolean) {
        val undo = createGroupUndo(if (isAdd) "Add Track" else "Remove Track")
        undo += UndoAddOrRemove_Track(parent, track, index, isAdd).forceRedo()
        undo.doUpdate_and_addUndoRedoListener {
            sceneView?.resetSceneInstance()
            UiThreads.instance.invokeLater { rebuild(scroll = false, tracks = true) }
        }
    }

    /** A group of edits put in the undo history of the scene document as one step. */
    fun createGroupUndo(name: String = "Move Track"): GroupUndo {
        val undo = GroupUndo(name)
        // The group goes into the history when it is created, and is filled afterwards.
        undoManager() += undo
        return undo
    }

    private val undoRecorder = UndoRecorder()

    /** Puts edits that are done already into the undo history of the scene shown. */
    fun undoManager(): UndoRecorder = undoRecorder

    inner class UndoRecorder {
        operator fun plusAssign(edit: ACUndoable) {
            // Without a linked undo manager the edit is not recorded.
            val manager = sceneSource.document?.currentEditMode?.getLinkedUndoManager() ?: return
            manager.addEdit(edit)
        }
    }

    /** The scene document is marked changed after an edit put in its history. */
    fun updateUndoState() {
        sceneSource.document?.updateLastModifiedTime()
        pack.updateTitle()
    }

    // ------------------------------------------------------------------ state buttons

    private val stateDragger = StateDragger()

    fun getStateDragger(): StateDragger = stateDragger

    /** Spreads the state of a track state button over the rows a drag passes. */
    inner class StateDragger {
        fun applyTrackState(location: CPoint?, state: TrackStateButton.TrackState, origin: CWidget, panel: ATrackRowPanel? = null) {
            val p = location ?: return
            // A synthetic drag event (no modifiers, one click) spreads the state through the same
            // code as a real drag.
            val event = MouseEvent(origin.jComponent, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(), 0, p.x, p.y, 1, false)
            mouseHandler.updateStateIcon(event, state, origin, panel)
        }

        fun finishDrag() {
            mouseHandler.reset()
        }
    }

    /** The row panel of [track], or null. */
    fun findRowPanel(track: ICMvTrack_Source): AParentRowPanel? =
        trackRowBox.traverse().asSequence().filterIsInstance<ATrackRowPanel>().firstOrNull { it.getTrackSource() === track }

    companion object {
        /** Width of the track name column. */
        const val TRACK_COLUMN_WIDTH = 400

        /** Checks [item] of the hiding of unselected objects ([flag]) and sets the hide mode. */
        fun setLoopFlag(item: CCheckMenuItem, palette: InternalCtrl_TimelinePalette, flag: Boolean) {
            item.isSelected = flag
            // The rows are not laid out again here.
            palette.hideMode = if (flag) HideMode.HIDE_UNSELECTED_OBJECTS else HideMode.NONE
        }

        /** Adds the tracks [items] made from the files [files] to the scene shown by [palette]. */
        fun updateLists(palette: InternalCtrl_TimelinePalette, files: List<File>, items: List<Any>) {
            val root = palette.sceneSource.rootTrack
            // Each track goes in at index 0, so later tracks end up above earlier ones, e.g. [a,
            // b] shows b above a.
            for (track in items.filterIsInstance<ICMvTrack_Source>()) palette.addTrack(root, track, 0, true)
            if (items.none { it is ICMvTrack_Source }) AppLogger.info("no track made from $files")
            palette.rebuild(scroll = false, tracks = true)
        }

        /** Before a file dropped on a scene view is taken in: stops the playback and the open edit. */
        fun prepare() {
            TimelineState.pausePlayback()
            TrackEditUtils.finishOrCancelEdit()
        }

        /**
         * The moc3 file for a legacy moc file: the moc3 file of the same name beside it, when there
         * is one; else the user is told that legacy moc files cannot be taken in.
         */
        fun convertFile(file: File): File? {
            // The moc3 file is looked for beside the moc file, with the same name and the moc3
            // extension.
            val moc3 = File(file.parentFile, file.nameWithoutExtension + "." + AppContext.getMoc3Extension())
            if (moc3.isFile) return moc3
            UUOption.showInformationOnFrame(Messages.translate("CUB3-2034"))
            return null
        }
    }
}
