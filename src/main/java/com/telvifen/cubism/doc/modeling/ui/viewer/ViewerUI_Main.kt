/*
 * Builds and runs the modal model viewer window: a toolbar of play, record, repeat and shuffle
 * toggles, a playlist and scene picker, physics, scene and view menus, and an editable fps box
 * that sets the physics step rate. open() creates the dialog, initializes the viewer data, builds
 * MainPanel and the menu bar, registers with the external app server and shows the window. Its
 * finally block undoes that registration and clears mainPanel and dialog. Once the window opens,
 * startAnimation installs updateFrame as the render callback. Each updateFrame call steps the
 * listeners in updateListeners (the motion manager, then the physics updater) in fixed fps
 * intervals and, while recording, stores parameter frames. The fps box, its PhysicsFpsComboModel
 * and lastValidFps share state: the model's listener drops out-of-range entries, keeps them
 * sorted, saves the list to UUConfig and rolls a bad selection back to lastValidFps.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer

import app.text.Messages
import com.telvifen.cubism.appCtrlImpl.PhysicsActionController
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.gameData.physics.PhysicsDebugOption
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.model.param.CParameterSourceSet
import com.telvifen.cubism.doc.modeling.ui.viewer.motion.IdlePose
import com.telvifen.cubism.doc.modeling.ui.viewer.motion.LyingPose
import com.telvifen.cubism.doc.modeling.ui.viewer.motion.MovieTrackMotion
import com.telvifen.cubism.doc.modeling.ui.viewer.motion.SceneGroupMotion
import com.telvifen.cubism.doc.modeling.ui.viewer.motion.IndexedMotion
import com.telvifen.cubism.doc.modeling.ui.viewer.motion.SittingPose
import com.telvifen.cubism.doc.modeling.ui.viewer.motion.ViewerMotionManager
import com.telvifen.cubism.doc.modeling.ui.viewer.motion.effects.SpringSimulator
import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsDataUtils
import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsDialogUtil
import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsEditorPanel
import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsUpdater
import com.telvifen.cubism.doc.modeling.ui.viewer.sceneBlending.SceneBlendingPanel
import com.telvifen.cubism.doc.modeling.ui.viewer.sceneBlending.SceneBlendingRepository
import com.telvifen.cubism.doc.modeling.ui.viewer.sceneBlending.viewerData_SceneBlending.PlaylistData
import com.telvifen.cubism.doc.webSocket.ExternalAppConnection
import com.telvifen.cubism.doc.webSocket.ExternalAppDialog
import com.telvifen.cubism.doc.webSocket.ExternalAppServer
import com.telvifen.cubism.doc.webSocket.api.event.EventSubscriptions
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.setting.LicenseManager
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.gl.SGFramework.Panel.SGViewArea
import com.telvifen.cubism.view.palette.parameter.dialog.ParameterDialogManager
import com.telvifen.cubism.view.palette.timeline.Utils.FrameRate
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CArrayList
import com.telvifen.type.CColor
import com.telvifen.type.CIcon
import com.telvifen.type.CInsets
import com.telvifen.type.replaceWith
import com.telvifen.ui.CWidget
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.container.CBorderPane
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSeparator
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CButtonGroup
import com.telvifen.ui.control.CComboBox
import com.telvifen.ui.control.CComboBox2
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.control.CIconToggleButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CRadioButton
import com.telvifen.ui.control.CSlidableInt
import com.telvifen.ui.control.DialogText
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.menu.CDlgMenuItem
import com.telvifen.ui.menu.CMenu
import com.telvifen.ui.menu.CMenuBar
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.window.AppDialog
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.CDialog
import com.telvifen.ui.window.CWindow
import com.telvifen.ui.window.OkCancelDialog
import com.telvifen.ui.window.WindowShowHelper
import com.telvifen.util.BrowserLauncher
import com.telvifen.util.DebugUtil
import com.telvifen.util.GuiUtils
import com.telvifen.util.ResourceUtils
import com.telvifen.util.UUConfig
import com.telvifen.util.UUOption
import com.telvifen.util.allSame
import com.telvifen.util.log.AppLogger
import jp.telvifen.cubism.CubismSettings
import jp.lanlanex.ui.undo.UndoHistory
import jp.lanlanex.util.FileUtil
import jp.lanlanex.util.MenuUtil
import jp.lanlanex.util.PropertyStore
import jp.lanlanex.util.SwingUtil
import jp.lanlanex.util.UtURL
import jp.lanlanex.util.ZipUtil
import res.Resources

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Dialog
import java.awt.Dimension
import java.awt.Frame
import javax.swing.JComponent
import javax.swing.JDialog
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.io.File

import javax.swing.BorderFactory
import javax.swing.DefaultComboBoxModel
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.border.MatteBorder
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

/**
 * Owns the viewer's controls: the toggles, menu items, sliders and the fps box are built once in
 * init, before any dialog exists, and are placed into a new MainPanel on each open(). viewerData
 * is the state those controls read and write; mainPanel and dialog are set only for the duration
 * of open().
 */
class ViewerUI_Main(viewerData: ViewerData) {

    var viewerData: ViewerData = viewerData
        private set
    /**
     * Set at the start of open() and cleared in its finally block; openParameterDialog and
     * openExternalAppDialog do nothing while it is null.
     */
    var dialog: ViewerDialog? = null
        private set
    val viewerPanel = ViewerUI_Panel(this)
    /**
     * Built in open() after initViewer and cleared in its finally block. applyFps and the fps
     * box's selection handler return early while it is null, so fps choices made before the dialog
     * opens are not applied.
     */
    var mainPanel: MainPanel? = null
        private set
    val menuBar: CMenuBar = CMenuBar()
    /**
     * Switches between the physics card and the scene card (TAB_PHYSICS and TAB_SCENE) that
     * MainPanel adds; cardPanel is also the viewer's focus component.
     */
    val cardLayout: CardLayout = CardLayout()
    val cardPanel: JPanel = JPanel(this.cardLayout)
    val playButton: CIconToggleButton
    val recordButton: CIconToggleButton
    val recordSettingsButton: CIconButton
    val physicsMenuItem: CCheckMenuItem
    val collisionMenuItem: CCheckMenuItem
    val gridMenuItem: CCheckMenuItem
    val boundsMenuItem: CCheckMenuItem
    val repeatButton: CIconToggleButton
    var continuousPlayButton: CIconToggleButton
        private set
    var shuffleButton: CIconToggleButton
        private set
    var durationSlider: CSlidableInt
        private set
    var modeComboBox: CComboBox<String>
        private set
    var delaySlider: CSlidableInt
        private set
    private val fpsListModel: PhysicsFpsComboModel
    /**
     * The fps the model's listener restores when the selected entry is missing or outside 10 to
     * 120; it is updated whenever a valid selection is seen.
     */
    private var lastValidFps: Int
    private val fpsComboBox: FpsEditableComboBox
    /**
     * Listeners that updateFrame runs once per simulation step, in insertion order: the motion
     * manager is added first, then the physics updater.
     */
    private val updateListeners: CArrayList<ViewerEventListener>
    /**
     * Simulation clock in seconds, on the same scale as ResourceUtils.elapsedMillis() / 1000; only
     * updateFrame advances it.
     */
    private var currentTime: Float = 0f
    /**
     * Parameter snapshots taken each simulation step while recording. They are cleared when a new
     * recording starts and kept after it stops, so collectParamValueListForUndo returns the last
     * take.
     */
    var recordedFrames: ArrayList<CEViewContext_ModelingView.ParameterFrame>
        private set
    private var isRecording: Boolean = false
    val defaultButton: CButton
    var motionManager: ViewerMotionManager
        private set
    val openWindows: HashMap<String, CWindow>
    /**
     * Registered as a global key listener when the window opens and removed when it closes, so
     * these shortcuts work only while the viewer is shown.
     */
    var keyListener: KeyShortcutListener
        private set

    init {
        // Play toggle: the unselected icon offers play, the selected icon offers stop, and a click
        // passes the new selection to onPlayToggled.
        val playToggle = CIconToggleButton(ICON_STOP_PLAY)
        playToggle.setDisabledIcon(ICON_STOP_PLAY)
        playToggle.setSelectedIcon(ICON_STOP)
        playToggle.addOnAction { _ -> this.onPlayToggled(playToggle.isSelected()) }
        this.playButton = playToggle

        // Record toggle; each click flips isRecording through toggleRecording, and the rollover
        // shows the coloured record icon.
        val recordToggle = CIconToggleButton(ICON_RECORD)
        recordToggle.setSelectedIcon(ICON_RECORD_STOP)
        recordToggle.setRolloverIcon(ICON_RECORD_COLORED)
        recordToggle.addOnAction { _ -> this.toggleRecording() }
        this.recordButton = recordToggle

        // Opens the record settings dialog; toggleRecording disables this button while a recording
        // runs.
        val caretButton = CIconButton(ICON_CARET_DOWN)
        caretButton.setDisabledIcon(ICON_CARET_DOWN_DISABLED)
        caretButton.addOnAction { _ -> this.showRecordSettingsDialog() }
        this.recordSettingsButton = caretButton

        // Physics on/off: the flag is stored first, then the selected physics setting, if any,
        // re-applies its settings and the physics graph is redrawn with no output.
        val physicsItem = CCheckMenuItem(Messages.translate("CUB3-1014"))
        physicsItem.addOnAction { _ ->
            this.viewerData.setPhysicsEnabled(physicsItem.isSelected())
            // With no selected physics setting the handler returns here, so neither the settings
            // update nor the graph refresh happens; a missing source skips only the settings
            // update.
            val selectedPhysicsSetting = this.viewerData.modelSource.getPhysicsSettingsSourceSet().getSelectedPhysicsSetting() ?: return@addOnAction
            val source = this.viewerData.modelSource.getPhysicsSettingsSourceSet().get(selectedPhysicsSetting)
            if (source != null) {
                source.updatePhysicsSettings()
            }
            this.viewerPanel.physicsGraphPanel().update(null)
        }
        this.physicsMenuItem = physicsItem

        // The collision, grid and bounds items each write a single visibility flag;
        // updateButtonAndMenuState copies the flags back into their check marks.
        val collisionItem = CCheckMenuItem(Messages.translate("CUB3-1635"))
        collisionItem.addOnAction { _ -> this.viewerData.setCollisionVisible(collisionItem.isSelected()) }
        this.collisionMenuItem = collisionItem

        val gridItem = CCheckMenuItem(Messages.translate("CUBI-1238"))
        gridItem.addOnAction { _ -> this.viewerData.setGridVisible(gridItem.isSelected()) }
        this.gridMenuItem = gridItem

        val boundsItem = CCheckMenuItem(Messages.translate("CUB3-1636"))
        boundsItem.addOnAction { _ -> this.viewerData.setBoundsVisible(boundsItem.isSelected()) }
        this.boundsMenuItem = boundsItem

        // Repeat toggle; its state is written to viewerData and read back in
        // updateButtonAndMenuState.
        val repeat = CIconToggleButton(ICON_REPEAT)
        repeat.setToolTipText(Messages.translate("MOVI-0094"))
        repeat.setDisabledIcon(ICON_REPEAT_DISABLED)
        repeat.setSelectedIcon(ICON_REPEAT)
        repeat.addOnAction { _ -> this.viewerData.setRepeat(repeat.isSelected()) }
        this.repeatButton = repeat

        // Continuous-play toggle: after storing the flag it calls updateShuffleButton, so turning
        // continuous play off also disables and unselects shuffle.
        val physicsBtn = CIconToggleButton(ICON_PLAY)
        physicsBtn.setToolTipText(Messages.translate("CUB3-1513"))
        physicsBtn.setDisabledIcon(ICON_PLAY_DISABLED)
        physicsBtn.setSelectedIcon(ICON_PLAY)
        physicsBtn.addOnAction { _ ->
            this.viewerData.setContinuousPlay(physicsBtn.isSelected())
            this.updateShuffleButton()
        }
        this.continuousPlayButton = physicsBtn

        // Shuffle toggle: sets the motion manager's shuffle state and then advances it through
        // shuffleScene.
        val shuffle = CIconToggleButton(ICON_SHUFFLE)
        shuffle.setToolTipText(Messages.translate("CUB3-3383"))
        shuffle.setDisabledIcon(ICON_SHUFFLE_DISABLED)
        shuffle.setSelectedIcon(ICON_SHUFFLE)
        shuffle.addOnAction { _ ->
            this.motionManager.shuffle().setEnabled(shuffle.isSelected())
            this.shuffleScene()
        }
        this.shuffleButton = shuffle

        // Placed in the toolbar after the mode combo and followed by an ms label.
        val speed = CSlidableInt(1000, 0, 10000)
        speed.setOnChanged { }
        this.durationSlider = speed

        // Mode choice with three translated entries; the first entry is selected at the start.
        val combo = CComboBox<String>()
        combo.setModel(CComboBox.Model(listOf(
            Messages.translate("CUB3-1651"),
            Messages.translate("CUB3-1164"),
            Messages.translate("CUB3-1638")
        )))
        combo.setSelectedIndex(0)
        this.modeComboBox = combo

        // Placed at the end of the toolbar and followed by an ms label.
        val delay = CSlidableInt(0, 0, 10000)
        delay.setOnChanged { }
        this.delaySlider = delay

        val cModel = PhysicsFpsComboModel()
        // Every change to the fps list goes through handleChange; only additions pass isAdded =
        // true.
        cModel.addListDataListener(object : ListDataListener {
            override fun contentsChanged(event: ListDataEvent?) {
                handleChange(event)
            }

            override fun intervalAdded(event: ListDataEvent?) {
                handleChange(event, true)
            }

            override fun intervalRemoved(event: ListDataEvent?) {
                handleChange(event)
            }

            // Drops invalid entries, keeps the list sorted and either stores the chosen fps or restores the last valid one
            fun handleChange(event: ListDataEvent?, isAdded: Boolean = false) {
                // Events whose source is not a CComboBox2.Model are ignored, because the safe cast
                // yields null.
                @Suppress("UNCHECKED_CAST")
                val model = event?.getSource() as? CComboBox2.Model<Int> ?: return
                // Out-of-range entries are removed and the rest are sorted in place, so a typed
                // 200 does not stay in the list and 24 lands between 15 and 30.
                model.elements().removeIf { !isValidFps(it) }
                model.elements().sort()
                // Example: the selection "240" parses to 240 and fails isValidFps, so the range
                // error is shown with 10 and 120 filled in and lastValidFps is reselected. The
                // selection "45" passes, becomes lastValidFps, and the whole list is saved.
                val fps = model.getSelectedItem()?.toString()?.toIntOrNull()
                if (!isValidFps(fps)) {
                    // No error is shown for an addition: the invalid entry was already removed
                    // above, so the selection quietly returns to lastValidFps.
                    if (!isAdded) {
                        val message = String.format(Messages.translate("CUB3-3114"), 10, 120)
                        UUOption.showError(message)
                    }
                    model.setSelectedItem(this@ViewerUI_Main.lastValidFps)
                } else {
                    this@ViewerUI_Main.lastValidFps = fps ?: DEFAULT_FPS
                    // The list saved here is what PhysicsFpsComboModel reads back the next time it
                    // is created.
                    UUConfig.put("EDITOR_PHYSICS_FPS_LIST", model.elements())
                }
            }
        })
        this.fpsListModel = cModel
        // A value is needed before the setting is read; it is replaced just below by the resolved
        // fps.
        this.lastValidFps = DEFAULT_FPS
        val fpsBox = FpsEditableComboBox()
        fpsBox.setModel(this.fpsListModel)
        // The physics settings' own fps takes priority; otherwise the saved EDITOR_PHYSICS_FPS is
        // used, falling back to DEFAULT_FPS (60).
        val settingFPS: Int? = this.viewerData.modelSource.getPhysicsSettingsSourceSet().getSettingFPS()
        val fps = settingFPS ?: (UUConfig.get("EDITOR_PHYSICS_FPS", DEFAULT_FPS) as Number).toInt()
        this.lastValidFps = fps
        // When that fps is not among the list's entries, indexOf gives -1.
        fpsBox.setSelectedIndex(fpsBox.items.indexOf(fps))
        val jComboBox = fpsBox.getJComboBox()
        // The box is editable, but keyTyped consumes every non-digit character, so only digits can
        // be typed; the model's listener enforces the 10 to 120 range.
        jComboBox.setEditable(true)
        jComboBox.getEditor().getEditorComponent().addKeyListener(object : KeyAdapter() {
            override fun keyTyped(event: KeyEvent) {
                if (!Character.isDigit(event.keyChar)) {
                    event.consume()
                }
            }
        })
        // A chosen fps restarts the render timer at the new rate, joins the list if it is new, is
        // stored in viewerData and refreshes the scene blending panel. applyFps does the same for
        // calls made from code.
        fpsBox.setOnSelected { integer: Int? ->
            if (integer != null) {
                // Before open() has built the main panel, a selection changes nothing here.
                val panel = this.mainPanel ?: return@setOnSelected
                // startAnimation reads the box's current selection through resolveFps, so stopping
                // and starting again applies the new rate.
                this.stopAnimation()
                this.startAnimation()
                if (!fpsListModel.elements().contains(integer)) {
                    // savePref and loadPref wrap the insertion so that the box keeps its saved
                    // width, minus 5 px, after the list changes.
                    fpsBox.savePref()
                    fpsListModel.addElement(integer)
                    fpsBox.loadPref()
                    fpsBox.setSelectedItem(integer, true)
                    fpsBox.revalidate()
                }
                this.viewerData.setFps(integer)
                this.viewerPanel.sceneBlendingPanel().refresh()
                panel.getCmbSceneList().let {
                    fpsBox.revalidate()
                    fpsBox.repaint()
                }
            }
        }
        this.fpsComboBox = fpsBox
        this.updateListeners = CArrayList()
        this.recordedFrames = ArrayList()
        this.defaultButton = GuiUtils.createDefaultButton()
        this.openWindows = HashMap()
        // When a motion ends while the play button is down, playback is switched off so the button
        // matches; other events are ignored.
        val manager = ViewerMotionManager(this.viewerData, this)
        manager.setOnEvent { event ->
            when (event as ViewerMotionManager.Event) {
                ViewerMotionManager.Event.MotionEnd -> if (this.playButton.isSelected()) {
                    this.setPlaying(false)
                }
                else -> {}
            }
        }
        // Any motion change copies the manager's shuffle state back to the shuffle button.
        manager.setOnMotionChanged { _ ->
            this.shuffleButton.setSelected(manager.shuffle().isEnabled())
        }
        this.motionManager = manager
        // Added before the physics updater, so in each step the motion manager's onUpdate runs
        // first.
        this.updateListeners.add(this.motionManager)
        // Physics results are routed to panels: outputs go to the graph and the editor, timer
        // values to the timer panel and the editor, and parameter values to the parameter panel.
        val physicsUpdater = PhysicsUpdater()
        physicsUpdater.setOnOutputUpdated { o ->
            this.viewerPanel.physicsGraphPanel().update(o)
            this.viewerPanel.physicsEditPanel().notifyEvent(PhysicsEditorPanel.Event.EVENT_UPDATE_OUTPUT_MAX, o)
        }
        physicsUpdater.setOnTimerUpdated { o ->
            this.viewerPanel.timerPanel().update(o)
            this.viewerPanel.physicsEditPanel().notifyEvent(PhysicsEditorPanel.Event.EVENT_UPDATE_TIMER, o)
        }
        // The map is filtered in place: ids that the viewer model excludes are removed before the
        // parameter panel gets the values, and an empty or non-map result is dropped.
        physicsUpdater.setOnParametersUpdated { o ->
            @Suppress("UNCHECKED_CAST")
            val map = o as? HashMap<CParameterId, Float>
            if (map != null && map.isNotEmpty()) {
                for (id in this.viewerData.viewerModel().excludedParameterIds()) {
                    map.remove(id)
                }
                this.viewerPanel.parameterPanel().updateValues(map)
            }
        }
        this.updateListeners.add(physicsUpdater)
        this.keyListener = KeyShortcutListener()
    }

    /** Undo history of the physics settings edited in the viewer. */
    val undoManager: ViewerData.UndoStack
        get() = viewerData.physicsUndoManager()

    /** The windows the viewer opened, by key (closed with the viewer). */
    val windows: HashMap<String, CWindow>
        get() = openWindows

    /**
     * Same map as windows and openWindows.
     */
    val properties: HashMap<String, CWindow>
        get() = openWindows

    /**
     * Same value as dialog, so null outside open().
     */
    val viewerDialog: ViewerDialog?
        get() = dialog

    /** The component that takes the keyboard focus when the model view is clicked. */
    val focusComponent: JComponent
        get() = cardPanel

    /** The mouse drags over the model view, which the model follows. */
    val dragState = DragState()

    /** Opens the viewer over [parentFrame]; returns when it is closed. */
    fun showDialog(parentFrame: Frame) = open(parentFrame)

    /** The panels of the viewer (the model view, the tabs and the parameter palette). */
    val view: ViewerUI_Panel
        get() = viewerPanel

    /** The side of the viewer that follows the played scene: the scene tab. */
    val sidePanel: SceneBlendingPanel
        get() = viewerPanel.sceneBlendingPanel()

    /** The fps box of the physics settings; its width is kept over a reset of its list. */
    val settingsPanel: FpsEditableComboBox
        get() = fpsComboBox

    /** The list of fps the box offers. */
    val attributeSection: PhysicsFpsComboModel
        get() = fpsListModel

    /** The viewer's main action (the default button, Enter): playback starts or stops. */
    fun runMainAction() = onPlayToggled(!this.playButton.isSelected())

    /** Draws the model view again. */
    fun refresh() = refreshView()

    /** Reads the motions and the display settings again and puts playback back to its start. */
    fun reload() {
        // Runs the same setup that open() runs before it builds the panel, including resetViewer,
        // which turns playing off.
        initViewer()
    }

    /** Plays the scene chosen in the scene list from its start. */
    fun updateScene() = selectScene()

    /** The parameter values recorded while the viewer was open, for the editor to apply. */
    fun collectParamValueListForUndo(): ArrayList<CEViewContext_ModelingView.ParameterFrame> = ArrayList(recordedFrames)

    /** Draws the model view again. */
    fun refreshView() {
        this.viewerPanel.viewPanel().viewPanel.repaint()
    }

    /**
     * The play queue is cleared in both directions. Starting replays the selected scene from index
     * 0 through selectScene, stopping halts FrameRate playback, and setPlaying then syncs the
     * button, viewerData and the tooltip.
     */
    private fun onPlayToggled(playing: Boolean) {
        this.viewerData.playQueue().clear()
        if (playing) {
            selectScene()
        } else {
            FrameRate.stopPlayback()
        }
        setPlaying(playing)
    }

    /**
     * Starting a recording empties recordedFrames and disables the settings button until the
     * recording stops. Stopping leaves the frames in place for collectParamValueListForUndo.
     */
    private fun toggleRecording() {
        this.isRecording = !this.isRecording
        this.recordSettingsButton.setEnabled(!this.isRecording)
        if (this.isRecording) {
            this.recordedFrames.clear()
        }
    }

    /**
     * Reads the flag from the current view context; when that context is not a modeling view, the
     * answer is true.
     */
    fun isCreateNewAnimation(): Boolean {
        val currentViewContext = this.viewerData.appCtrl().getCurrentViewContext()
        val view = currentViewContext as? CEViewContext_ModelingView
        return view?.isCreateNewAnimation() ?: true
    }

    /**
     * Writes the flag only when the current view context is a modeling view; otherwise nothing
     * happens.
     */
    fun setCreateNewAnimation(newValue: Boolean) {
        val currentViewContext = this.viewerData.appCtrl().getCurrentViewContext()
        val view = currentViewContext as? CEViewContext_ModelingView
        view?.setCreateNewAnimation(newValue)
    }

    /**
     * Order matters here: the data is initialized before MainPanel reads it, and viewerPanel.setup
     * runs before the shared fps box is placed into the physics editor's box.
     */
    fun open(parentFrame: Frame) {
        try {
            this.dialog = ViewerDialog(parentFrame)
            val viewerDialog = this.dialog!!
            initViewer()
            // The viewer registers with the external app server and event subscriptions start
            // fresh; the finally block undoes both.
            ExternalAppServer.setViewer(this, this.viewerData)
            EventSubscriptions.reset()
            // The model's external-app UID is pushed to a running connection, if there is one,
            // both here and again in the finally block.
            val moc3UniqueId: String? = this.viewerData.modelContext().model().getExternalAppModelUID()
            ExternalAppConnection.currentServer()?.updateModel(moc3UniqueId)
            this.mainPanel = MainPanel()
            this.viewerPanel.setup(this.viewerData)
            buildFpsBox(this.viewerPanel.physicsEditPanel().fpsBox())
            this.mainPanel?.setupMenu()
            viewerDialog.jDialog().requestFocus()
            // Saved bounds are restored, with 1200 by 800 as the default size.
            UUConfig.restoreWindowBounds("ViewerPhysicsUI_Main_Dialog", viewerDialog.window(), DIALOG_WIDTH, DIALOG_HEIGHT)
            viewerDialog.setContent(this.mainPanel)
            viewerDialog.jDialog().setContentPane(viewerDialog.contentPane())
            viewerDialog.window().setMenuBar(this.menuBar)
            if (ResourceUtils.isMac) {
                val dialogPanel: MainPanel? = this.mainPanel
                if (dialogPanel != null) {
                    dialogPanel.jComponent.getMinimumSize().width = 50
                }
            }
            viewerDialog.show(BoundsKeyManager.BoundsKey.ViewerUI_Main_2)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            for (source in this.viewerData.modelSource.getPhysicsSettingsSourceSet().getSources()) {
                source.setEnable(true)
            }
            this.mainPanel = null
            this.dialog = null
            val id: String? = this.viewerData.modelContext().model().getExternalAppModelUID()
            ExternalAppConnection.currentServer()?.updateModel(id)
            ExternalAppServer.setViewer(null, null)
            EventSubscriptions.reset()
        }
    }

    /**
     * When motion extraction is on, the bundled motions are unpacked only if the folder is missing
     * or empty, and every .mtn file in it is then handed to viewerData. Initialization and
     * resetViewer run in either case.
     */
    private fun initViewer(): Boolean {
        if (shouldExtractMotions) {
            val extractionDir: File = CubismSettings.viewerMotionDir()
            if (extractionDir.exists()) {
                val files: Array<File>? = extractionDir.listFiles()
                if (files == null || files.isEmpty()) {
                    extractMotions(extractionDir)
                }
            } else {
                extractMotions(extractionDir)
            }
            val motionFiles = FileUtil.filesWithExtension(extractionDir, ".mtn")
            this.viewerData.setMotionFiles(motionFiles)
        }
        this.viewerData.initialize()
        resetViewer()
        return true
    }

    fun fitView() {
    }

    /**
     * With an index, that entry is selected first. The selected item's motion is then rewound to
     * index 0 and made current, the manager reloads it and is set to STOP, and the tooltip becomes
     * the tag, or the name when the tag is null. Without a scene combo or a selected item, nothing
     * happens.
     */
    fun selectScene(selectedIndex: Int? = null) {
        val cmb = this.motionManager.sceneComboBox() ?: return
        if (selectedIndex != null) {
            cmb.setSelectedIndex(selectedIndex)
            cmb.repaint()
        }
        cmb.getSelectedItem()?.motion?.let { motion ->
            motion.setIndex(0)
            this.viewerData.setMotion(motion)
            this.motionManager.reload()
            val tooltip: String? = cmb.getSelectedItem()?.tag ?: cmb.getSelectedItem()?.name
            cmb.setToolTipText(tooltip)
            this.motionManager.setPlayState(ViewerMotionManager.PlayState.STOP)
        }
    }

    /**
     * The resolved fps is saved as EDITOR_PHYSICS_FPS, stored in viewerData and used for the
     * render timer, whose callback runs updateFrame; callers that change the fps call
     * stopAnimation first.
     */
    fun startAnimation() {
        val fps = this.resolveFps().toInt()
        UUConfig.put("EDITOR_PHYSICS_FPS", fps)
        this.viewerData.setFps(fps)
        this.viewerPanel.viewPanel().setOnRenderingViewPanelEvent { _, _ ->
            this.updateFrame()
        }
        this.viewerPanel.viewPanel().viewPanel.startAnimation(fps)
    }

    /**
     * Stops the timer and removes the callback, so updateFrame no longer runs; disposeAnimation
     * does the same when the window closes.
     */
    fun stopAnimation() {
        this.viewerPanel.viewPanel().viewPanel.stopAnimation()
        this.viewerPanel.viewPanel().setOnRenderingViewPanelEvent(null)
    }

    fun disposeAnimation() {
        this.viewerPanel.viewPanel().viewPanel.stopAnimation()
        this.viewerPanel.viewPanel().setOnRenderingViewPanelEvent(null)
    }

    /**
     * The command is interned so it can be matched by identity against the CMD_ constants, which
     * are string literals; ActionIds values are compared with equals. Unknown commands do nothing.
     */
    private fun handleCommand(actionCommand: String) {
        val command = actionCommand.intern()
        when {
            command === CMD_UNDO -> undo()
            command === CMD_REDO -> redo()
            command === CMD_COPY -> this.viewerPanel.physicsEditPanel().copy()
            command === CMD_PASTE -> this.viewerPanel.physicsEditPanel().paste()
            // Physics import runs only when the licence allows the full feature set; the matching
            // menu item is disabled otherwise.
            command == ActionIds.physicsImport() -> {
                if (LicenseManager.isFullFeatureAvailable) {
                    PhysicsActionController.importPhysics(null, this.viewerData.document)
                }
            }
            command == ActionIds.physicsGroupSettings() -> {
                // Used when the group settings change the fps: the box selects the new value and
                // the timer restarts at it.
                val onFpsChanged = { fps: Int ->
                    this.fpsComboBox.setSelectedItem(fps, true)
                    this.fpsComboBox.revalidate()
                    stopAnimation()
                    startAnimation()
                }
                // The physics editor refreshes its groups only when the edit reports a change.
                if (PhysicsActionController.editPhysicsGroups(this.viewerData.document, onFpsChanged)) {
                    this.viewerPanel.physicsEditPanel().notifyEvent(PhysicsEditorPanel.Event.EVENT_UPDATE_PHYSICS_GROUP, null)
                }
            }
            // A preset import refreshes both the input presets and the physics-model presets; the
            // single-kind imports below refresh only their own kind.
            command == ActionIds.presetImport() -> {
                if (PhysicsActionController.importPresets()) {
                    this.viewerPanel.physicsEditPanel().notifyEvent(PhysicsEditorPanel.Event.EVENT_UPDATE_PRESET_INPUT, null)
                    this.viewerPanel.physicsEditPanel().notifyEvent(PhysicsEditorPanel.Event.EVENT_UPDATE_PRESET_PHYSICS_MODEL, null)
                }
            }
            command == ActionIds.presetExport() -> {
                PhysicsActionController.exportPresets()
            }
            command == ActionIds.inputPresetImport() -> {
                if (PhysicsActionController.importInputPreset()) {
                    this.viewerPanel.physicsEditPanel().notifyEvent(PhysicsEditorPanel.Event.EVENT_UPDATE_PRESET_INPUT, null)
                }
            }
            command == ActionIds.physicsModelPresetImport() -> {
                if (PhysicsActionController.importPhysicsModelPreset()) {
                    this.viewerPanel.physicsEditPanel().notifyEvent(PhysicsEditorPanel.Event.EVENT_UPDATE_PRESET_PHYSICS_MODEL, null)
                }
            }
        }
    }

    /**
     * Redo goes to the history of the selected tab: index 0 is physics and index 1 is scene, and
     * any other tab does nothing. Ctrl+Shift+Z also reaches this method through
     * KeyShortcutListener.
     */
    fun redo() {
        val redoable: UndoHistory = when (this.viewerPanel.tabPane().getJTabbedPane().getSelectedIndex()) {
            0 -> this.viewerData.physicsUndoManager()
            1 -> this.viewerData.sceneUndoManager()
            else -> return
        }
        if (redoable.canRedo()) {
            redoable.redo()
        }
    }

    /**
     * Works like redo: tab 0 uses the physics history, tab 1 uses the scene history, and other
     * tabs do nothing.
     */
    fun undo() {
        val undoable: UndoHistory = when (this.viewerPanel.tabPane().getJTabbedPane().getSelectedIndex()) {
            0 -> this.viewerData.physicsUndoManager()
            1 -> this.viewerData.sceneUndoManager()
            else -> return
        }
        if (undoable.canUndo()) {
            undoable.undo()
        }
    }

    /**
     * Resets viewerData, copies its flags into the controls when the panel exists, and turns
     * playing off; a failure is printed and ignored.
     */
    fun resetViewer() {
        try {
            this.viewerData.resetState()
            this.mainPanel?.updateButtonAndMenuState()
            setPlaying(false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Advances the simulation in fixed fps steps up to the current time, jumping ahead when more than ZOOM_STEP seconds behind
    private fun updateFrame() {
        // Example at 60 fps, an interval of about 0.0167 s: with currentTime 10.0 and 10.05 s
        // elapsed, two steps run, to 10.0167 and 10.0333. With 20.0 s elapsed, 10.0 + 5 is less
        // than 20.0, so one step jumps straight to 20.0. Each step sets the time, runs every
        // listener and, while recording, stores a frame.
        val fps = resolveFps()
        this.viewerData.setFps(fps.toInt())
        val elapsedSec: Float = ResourceUtils.elapsedMillis() / 1000.0f
        val interval: Float = 1.0f / fps
        while (this.currentTime + interval < elapsedSec) {
            this.currentTime = if (this.currentTime + ZOOM_STEP >= elapsedSec) this.currentTime + interval else elapsedSec
            this.viewerData.setTime(this.currentTime)
            for (listener in this.updateListeners) {
                listener.onUpdate(this.viewerData)
            }
            if (this.isRecording) {
                // Frames are stamped in whole milliseconds (10.0167 s becomes 10016) and hold
                // every model parameter as it stands after the listeners ran for that step.
                val frame = CEViewContext_ModelingView.ParameterFrame((this.currentTime * 1000.0).toLong())
                for (parameter in this.viewerData.modelContext().model().getParameterSet().getParameters()) {
                    frame.values().put(parameter.getId(), parameter.getValue())
                }
                this.recordedFrames.add(frame)
            }
        }
        // The step time is cleared after the loop, and the viewer model updates once per render
        // callback however many steps ran, including none.
        this.viewerData.setTime(null)
        this.viewerData.viewerModel().update()
    }

    /**
     * Uses the box's selection when it parses and lies in 10 to 120; otherwise, or when reading it
     * throws, the result is 120 (DEFAULT_SCALE). Example: "45" gives 45.0, and "5" gives 120.0.
     */
    private fun resolveFps(): Float {
        val selectedFps: Int? = try {
            val value: Int? = this.fpsComboBox.getSelectedItem()?.toString()?.toIntOrNull()
            if (isValidFps(value)) value!! else null
        } catch (e: Exception) {
            null
        }
        val fps = selectedFps ?: DEFAULT_SCALE.toInt()
        return fps.toFloat()
    }

    /**
     * Does what choosing a value in the fps box does, but always selects fps in the box; nothing
     * happens before open() has built the main panel.
     */
    fun applyFps(fps: Int) {
        val panel = this.mainPanel ?: return
        stopAnimation()
        startAnimation()
        if (!this.fpsListModel.elements().contains(fps)) {
            this.fpsComboBox.savePref()
            this.fpsListModel.addElement(fps)
            this.fpsComboBox.loadPref()
        }
        this.fpsComboBox.setSelectedItem(fps, true)
        this.fpsComboBox.revalidate()
        this.viewerData.setFps(fps)
        this.viewerPanel.sceneBlendingPanel().refresh()
        panel.getCmbSceneList().let {
            this.fpsComboBox.revalidate()
            this.fpsComboBox.repaint()
        }
    }

    /**
     * Puts the list back to FPS_OPTIONS, saves it and selects DEFAULT_FPS, keeping the box's width
     * across the change.
     */
    fun resetFpsList() {
        this.fpsComboBox.savePref()
        this.fpsListModel.resetToDefaults()
        this.fpsComboBox.setSelectedItem(DEFAULT_FPS)
        this.fpsComboBox.loadPref()
    }

    /**
     * Keeps the play button, viewerData's playing flag and the button's tooltip in step.
     */
    fun setPlaying(newState: Boolean) {
        this.playButton.setSelected(newState)
        this.viewerData.setPlaying(newState)
        if (newState) {
            this.playButton.setToolTipText(Messages.translate("CUB3-1511"))
        } else {
            this.playButton.setToolTipText(Messages.translate("CUBI-1666"))
        }
    }

    /**
     * Restores the default values and pushes each one into the viewer model and the parameter
     * panel. Every part's opacity is then set to 1 if its source is visible, otherwise 0. Runs
     * when the viewer window closes.
     */
    fun resetParameters() {
        this.viewerData.modelContext().parameterSet().setDefaultValues()
        this.viewerData.viewerModel().resetParameters()
        val hash = HashMap<CParameterId, Float>()
        for (parameter in this.viewerData.modelContext().parameterSet().getParameters()) {
            this.viewerData.viewerModel().setParameterValue(parameter.getId(), parameter.getValue())
            hash.put(parameter.getId(), parameter.getValue())
        }

        this.viewerPanel.parameterPanel().updateValues(hash)
        for (part in this.viewerData.modelContext().model().getAllParts()) {
            val opacity: Float =
                if (part.source.isVisible()) 1.0f else 0.0f
            part.partsOpacity = opacity
        }
    }

    /**
     * Runs when the window opens. Track cursor settings are reorganized against the model's
     * parameter sources, marking the document modified if anything changed, and the physics data
     * is then validated.
     */
    fun validatePhysicsSettings() {
        val paramSources = CParameterSourceSet.collectParameterSources(this.viewerData.modelSource)
        if (this.viewerData.parameterTrackSettings().reorganizeTrackCursorSettings(paramSources)) {
            this.viewerData.document.updateLastModifiedTime()
        }

        val lastValidResult = PhysicsDataUtils(this.viewerData).validate()
        val isUpdatedInxMax: Boolean = lastValidResult.isMaxIndexUpdated()
        val isUpdatedInxNo: Boolean = lastValidResult.isIndexNoUpdated()
        // One info message covers both fixes: the max-index text, a joining text only when both
        // apply, the index-number text, then two closing texts.
        if (isUpdatedInxMax || isUpdatedInxNo) {
            val stbMsg = StringBuffer()
            if (isUpdatedInxMax) {
                stbMsg.append(Messages.translate("CUB3-1315"))
            }

            if (isUpdatedInxMax && isUpdatedInxNo) {
                stbMsg.append(Messages.translate("CUB3-1522"))
            }

            if (isUpdatedInxNo) {
                stbMsg.append(Messages.translate("CUBI-0764"))
            }

            UUOption.showInfo(stbMsg.toString() + Messages.translate("CUB3-1523") + Messages.translate("CUB3-1524"))
        }

        // Invalid vertex indices get a separate warning, whether or not the index fixes above
        // happened.
        if (this.viewerData.modelSource.getPhysicsSettingsSourceSet().containInvalidVertexIndex()) {
            PhysicsDialogUtil.showInvalidVertexIndexWarning()
        }
    }

    private fun showRecordSettingsDialog() {
        // Modal choice between two radio buttons in one group. The first button is selected when a
        // new animation is to be created, and OK writes that choice back to the current modeling
        // view.
        val dialog = OkCancelDialog(TITLE_PHYSICS_DIALOG)
        val jDialog = dialog.jDialog()
        jDialog.setModal(true)
        jDialog.setSize(Dimension(200, 300))
        val bg = CButtonGroup()
        val render1 = CRadioButton(Messages.translate("CUB3-2028"))
        render1.setButtonGroup(bg)
        render1.setSelected(isCreateNewAnimation())
        render1.getJRadioButton().setBorder(BorderFactory.createEmptyBorder(15, 20, 10, 20))
        val render2 = CRadioButton(Messages.translate("CUB3-2029"))
        render2.setButtonGroup(bg)
        render2.setSelected(!isCreateNewAnimation())
        render2.getJRadioButton().setBorder(BorderFactory.createEmptyBorder(10, 20, 15, 20))
        val vBox = CVBox()
        vBox.unaryPlus(render1)
        vBox.unaryPlus(render2)
        dialog.setContent(vBox)
        dialog.setOnOk {
            setCreateNewAnimation(render1.isSelected())
        }
        dialog.pack()
        GuiUtils.locateWindow(dialog)
        WindowShowHelper.show(dialog, BoundsKeyManager.BoundsKey.ViewerUI_Main)
    }

    private fun openParameterDialog() {
        // Does nothing without an open viewer dialog; otherwise the parameter dialog is shown over
        // the viewer window.
        val viewerDialog = this.dialog ?: return
        ParameterDialogManager.show(this.viewerData.completePack, viewerDialog.window(), false)
    }

    private fun openExternalAppDialog() {
        val viewerDialog = this.dialog ?: return
        ExternalAppDialog.show(viewerDialog.window())
    }

    /**
     * Shuffle is usable only with continuous play; turning continuous play off also clears shuffle
     * in both the button and the motion manager.
     */
    private fun updateShuffleButton() {
        this.shuffleButton.setEnabled(this.continuousPlayButton.isSelected())
        if (!this.continuousPlayButton.isSelected()) {
            this.shuffleButton.setSelected(false)
            this.motionManager.shuffle().setEnabled(false)
        }
    }

    /**
     * Advances the shuffle order when a scene combo exists.
     */
    private fun shuffleScene() {
        val cmb = this.motionManager.sceneComboBox()
        if (cmb != null) {
            cmb.getSelectedIndex().let {
                this.motionManager.shuffle().next()
            }
        }
    }

    /**
     * Empties the given box and fills it with a label and the shared fps box, so the single
     * FpsEditableComboBox appears inside the physics editor.
     */
    private fun buildFpsBox(box: CVBox) {
        box.removeAll()
        box.setPadding(CInsets(10, 0, 10, 0))
        val hBox = CHBox()
        val msg = Messages.translate("CUB3-1998") + Messages.translate("CUB3-3617")
        val labelPad = CLabel(msg)
        labelPad.setMargin(CInsets(0, 4, 0, 5))
        hBox.unaryPlus(labelPad)
        hBox.unaryPlus(this.fpsComboBox)
        box.unaryPlus(hBox)
    }

    /**
     * The first entries are the saved EDITOR_PHYSICS_FPS_LIST, or FPS_OPTIONS when nothing is
     * saved, plus the physics settings' fps if it is missing. Example: [15, 30, 60, 120] with a
     * setting of 24 becomes [15, 24, 30, 60, 120].
     */
    inner class PhysicsFpsComboModel : CComboBox2.Model<Int>(
        (UUConfig.get("EDITOR_PHYSICS_FPS_LIST", FPS_OPTIONS) as MutableList<Int>).also { list ->
            val settingFPS = this@ViewerUI_Main.viewerData.modelSource.getPhysicsSettingsSourceSet().getSettingFPS()
            if (settingFPS != null && !list.contains(settingFPS)) {
                list.add(settingFPS)
                list.sort()
            }
        }
    ) {

        // Integer text is selected normally. Other text is set on a new temporary model, and
        // contentsChanged is fired with that model as its source, so handleChange reports the
        // range error. The rollback to lastValidFps is applied to that temporary model, and this
        // model's selection is left as it was.
        override fun setSelectedItem(anObject: Any?) {
            try {
                anObject.toString().toInt()
            } catch (e: NumberFormatException) {
                val superObject = CComboBox2.Model<Int>()
                superObject.setSelectedItem(anObject)
                super.fireContentsChanged(superObject, -1, -1)
                return
            }
            super.setSelectedItem(anObject)
        }

        // Replaces the entries with FPS_OPTIONS and saves them; reset() does the same.
        fun resetToDefaults() {
            elements().replaceWith(FPS_OPTIONS)
            UUConfig.put("EDITOR_PHYSICS_FPS_LIST", elements())
        }

        fun reset() = resetToDefaults()
    }

    /**
     * savePref records the combo's current preferred size. loadPref applies it 5 px narrower, so
     * 80 by 24 becomes 75 by 24, and does nothing before any savePref.
     */
    inner class FpsEditableComboBox : CComboBox2<Int>() {
        var savePrefSize: Dimension? = null

        fun savePref() {
            this.savePrefSize = getJComboBox().getPreferredSize()
        }

        fun loadPref() {
            if (this.savePrefSize == null) {
                return
            }
            val combo = getJComboBox()
            combo.setPreferredSize(Dimension(this.savePrefSize!!.width - 5, this.savePrefSize!!.height))
        }
    }

    /**
     * One entry of the scene list: a scene, a scene group or a built-in pose, together with the
     * motion that selectScene plays.
     */
    class SceneItem(val name: String, val tag: String?, val motion: IndexedMotion) {

        fun motion(): IndexedMotion = motion

        /**
         * The combo shows the tag unless it is null or blank, and the name otherwise, so a pose
         * with tag "" shows its bracketed name.
         */
        override fun toString(): String {
            return if (tag != null && !tag.isBlank()) tag else name
        }
    }

    /**
     * F calls fitView and Ctrl+Shift+Z calls redo; other keys are ignored.
     */
    inner class KeyShortcutListener : KeyAdapter() {
        override fun keyPressed(event: KeyEvent?) {
            if (event!!.getKeyCode() == KeyEvent.VK_F) {
                this@ViewerUI_Main.fitView()
            } else if (event.getKeyCode() == KeyEvent.VK_S) {
            } else if (event.getKeyCode() == KeyEvent.VK_Z && event.isShiftDown() && event.isControlDown()) {
                this@ViewerUI_Main.redo()
            }
        }
    }

    /**
     * The viewer window; it is application modal, so the application's other windows are blocked
     * while it is shown.
     */
    inner class ViewerDialog(parentFrame: Frame) : AppDialog(parentFrame) {

        init {
            setTitle2(Messages.translate("CUB3-0983"))
            dialog.getJDialog().setModalityType(Dialog.ModalityType.APPLICATION_MODAL)
        }

        fun jDialog(): JDialog = dialog.getJDialog()

        fun window(): CDialog = dialog

        fun setContent(content: CWidget?) = setMainWidget(content)

        /** The root pane of the dialog, with the content and the button row. */
        fun contentPane(): JComponent = rootPane.jComponent

        /**
         * Shortcuts, the render timer and the physics check start only once the window is open.
         */
        override fun onWindowOpened() {
            super.onWindowOpened()
            SwingUtil.addGlobalKeyListener(this@ViewerUI_Main.keyListener)
            this@ViewerUI_Main.startAnimation()
            this@ViewerUI_Main.validatePhysicsSettings()
        }

        /**
         * The parameter dialog and the external app dialog are closed before the viewer window
         * closes.
         */
        override fun onWindowClosing() {
            ParameterDialogManager.hide()
            ExternalAppDialog.dispose(true)
            super.onWindowClosing()
        }

        /**
         * Teardown order: the render timer stops and viewerData is disposed. Each pending file
         * content is then sent to the app controller as an updateFileContent action. If any were
         * sent, the first view area's context becomes current and the list is cleared. Finally the
         * parameters are reset and the key listener removed.
         */
        override fun onWindowClosed() {
            this@ViewerUI_Main.disposeAnimation()
            viewerData.dispose()
            for (fileContent in viewerData.pendingFileContents()) {
                val map = HashMap<Any?, Any?>()
                map.put("fileContent", fileContent)
                viewerData.appCtrl().actionPerformed(ActionIds.updateFileContent(), map)
            }

            if (!viewerData.pendingFileContents().isEmpty()) {
                val viewContext = (viewerData.appCtrl().getViewManager().currentViewLayout().getViewAreas().first() as SGViewArea).viewContext__testImpl
                if (viewContext != null) {
                    viewerData.appCtrl().setCurrentViewContext(viewContext)
                }

                viewerData.pendingFileContents().clear()
            }

            this@ViewerUI_Main.resetParameters()
            SwingUtil.removeGlobalKeyListener(this@ViewerUI_Main.keyListener)
            super.onWindowClosed()
        }
    }

    /**
     * The viewer's main content. Both combos are created in property initializers before init
     * calls guiInit, which places them in the toolbar and hands them to the motion manager;
     * building the scene list also makes its first choice the current motion.
     */
    inner class MainPanel() : CBorderPane() {
        private val cmbPlayList: CComboBox<PlaylistData>? = createPlayList()

        internal val cmbSceneList: CComboBox<SceneItem>? = createSceneList()

        init {
            guiInit()
        }

        fun getCmbPlayList(): CComboBox<PlaylistData>? {
            return cmbPlayList
        }

        fun getCmbSceneList(): CComboBox<SceneItem>? {
            return cmbSceneList
        }

        private fun guiInit() {
            // Changes and updates of the viewer model repaint the view panel.
            val viewerModel = viewerData.viewerModel()
            viewerModel.resetParameters()
            viewerModel.setOnParameterChanged { _, _, _ ->
                viewerPanel.viewPanel().getJPanel().repaint()
            }
            viewerModel.setOnUpdated {
                viewerPanel.viewPanel().getJPanel().repaint()
            }

            val mainScrollPanel = JPanel(BorderLayout())
            val secondarySplitLeft = JPanel(BorderLayout())
            val splitPane = JSplitPane()
            // The side panel takes 10% of any extra width; the divider is bound under
            // ViewerPhysicsUI/Main_split, with PANEL_WIDTH (900) passed along.
            splitPane.setResizeWeight(0.1)
            splitPane.setLeftComponent(viewerPanel.sidePanel())
            splitPane.setRightComponent(viewerPanel.viewPanel().getJPanel())
            splitPane.getLeftComponent().setMinimumSize(Dimension(10, 10))
            splitPane.getRightComponent().setMinimumSize(Dimension(10, 10))
            PropertyStore.bindSplitPane("ViewerPhysicsUI", "Main_split", splitPane, PANEL_WIDTH)
            mainScrollPanel.add(secondarySplitLeft, "North")
            mainScrollPanel.add(splitPane, "Center")
            val panel = JPanel()
            // The physics card holds the split pane and the scene card is an empty panel; the
            // physics card is shown first.
            cardPanel.add(mainScrollPanel, TAB_PHYSICS)
            cardPanel.add(panel, TAB_SCENE)
            cardLayout.show(cardPanel, TAB_PHYSICS)
            val toolBar = CHBox()
            toolBar.getJComponent().setBorder(MatteBorder(0, 0, 1, 0, FlatLaFCommon.INSTANCE.getTheme().borderColor()))
            toolBar.setPadding(CInsets(4, 4, 4, 4))
            // Scene controls appear only with a scene list; without one, play and repeat are
            // disabled and the playing flag is cleared.
            if (this.cmbSceneList != null) {
                val label = CLabel(Messages.translate("CUB3-1605") + Messages.translate("CUB3-3617"))
                toolBar.unaryPlus(label)
                if (cmbPlayList != null) {
                    toolBar.unaryPlus(cmbPlayList)
                }

                toolBar.unaryPlus(CSpacer())
                if (cmbSceneList != null) {
                    toolBar.unaryPlus(cmbSceneList)
                }
                toolBar.unaryPlus(playButton)
            } else {
                playButton.setSelected(false)
                playButton.setEnabled(false)
                viewerData.setPlaying(false)
                repeatButton.setEnabled(false)
            }

            toolBar.unaryPlus(repeatButton)
            toolBar.unaryPlus(continuousPlayButton)
            toolBar.unaryPlus(shuffleButton)
            toolBar.unaryPlus(recordButton)
            toolBar.unaryPlus(recordSettingsButton)
            toolBar.unaryPlus(CSeparator(26))
            toolBar.unaryPlus(CLabel(Messages.translate("CUB3-1639")))
            toolBar.unaryPlus(modeComboBox)
            toolBar.unaryPlus(CSpacer(13))
            toolBar.unaryPlus(durationSlider)
            val l = CLabel("ms")
            l.setMargin(CInsets(0, 1, 0, 1))
            toolBar.unaryPlus(l)
            toolBar.unaryPlus(CSeparator(26))
            toolBar.unaryPlus(CLabel(Messages.translate("CUB3-4058")))
            toolBar.unaryPlus(delaySlider)
            val l2 = CLabel("ms")
            l2.setMargin(CInsets(0, 1, 0, 1))
            toolBar.unaryPlus(l2)
            this.jComponent.add(defaultButton.getJComponent())
            this.jComponent.add(toolBar.jComponent, "North")
            this.jComponent.add(cardPanel, "Center")
            // After layout, the controls are synced from viewerData, the playlist is filled,
            // shuffle availability is set from continuous play, and both combos are handed to the
            // motion manager.
            updateButtonAndMenuState()
            updatePlaylist()
            updateShuffleButton()
            motionManager.setPlayListComboBox(cmbPlayList)
            motionManager.setSceneComboBox(cmbSceneList)
        }

        /**
         * Builds the Edit, Physics, Scene, View and link menus into the shared menu bar, plus a
         * Debug menu in debug mode; Edit and Physics items route their command strings to
         * handleCommand.
         */
        fun setupMenu() {
            val menuEdit = JMenu(Messages.translate("CUBI-0514"))
            menuEdit.add(createMenuItem(Messages.translate("CUBI-0129"), CMD_UNDO, 90, SwingUtil.menuShortcutMask))
            menuEdit.add(createMenuItem(Messages.translate("CUBI-0130"), CMD_REDO, 89, SwingUtil.menuShortcutMask))
            menuEdit.addSeparator()
            menuEdit.add(createMenuItem(Messages.translate("CUB3-3029"), CMD_COPY, 67, SwingUtil.menuShortcutMask))
            menuEdit.add(createMenuItem(Messages.translate("CUB3-3030"), CMD_PASTE, 86, SwingUtil.menuShortcutMask))
            menuBar.getJMenuBar().add(menuEdit)

            val physicsBaseMenu = JMenu(Messages.translate("CUB3-0823"))
            physicsBaseMenu.add(physicsMenuItem.getJCheckMenuItem())
            physicsBaseMenu.addSeparator()

            physicsBaseMenu.add(createDlgMenuItem(Messages.translate("CUB3-1516"), ActionIds.physicsGroupSettings(), 0, 0))
            val physicsImport = createDlgMenuItem(Messages.translate("CUB3-1214"), ActionIds.physicsImport(), 0, 0)
            // Disabled without the full feature licence, matching the check in handleCommand.
            physicsImport.setEnabled(LicenseManager.isFullFeatureAvailable)
            physicsBaseMenu.add(physicsImport)

            physicsBaseMenu.addSeparator()
            physicsBaseMenu.add(createDlgMenuItem(Messages.translate("CUB3-1517"), ActionIds.presetImport(), 0, 0))
            physicsBaseMenu.add(createDlgMenuItem(Messages.translate("CUB3-1518"), ActionIds.presetExport(), 0, 0))
            physicsBaseMenu.addSeparator()
            physicsBaseMenu.add(createMenuItem(Messages.translate("CUB3-1519"), ActionIds.inputPresetImport(), 0, 0))
            physicsBaseMenu.add(createMenuItem(Messages.translate("CUB3-1520"), ActionIds.physicsModelPresetImport(), 0, 0))
            physicsBaseMenu.addSeparator()
            val physicsBaked = CMenuItem(Messages.translate("CUB3-3115"))
            physicsBaked.addOnAction(ResetPreferencesAction(this@ViewerUI_Main))
            physicsBaseMenu.add(physicsBaked.getJMenuItem())
            menuBar.getJMenuBar().add(physicsBaseMenu)

            val sceneMenu = JMenu(Messages.translate("CUB3-1605"))
            val dialogFPS = CDlgMenuItem(Messages.translate("CUB3-1630"))
            // Rebuilds the playlist and then the scene list from the current data.
            dialogFPS.addOnAction { _ ->
                this@ViewerUI_Main.mainPanel?.let {
                    it.updatePlaylist()
                    it.updateSceneList()
                }
            }
            sceneMenu.add(dialogFPS.getJMenuItem())
            menuBar.getJMenuBar().add(sceneMenu)

            val viewMenu = JMenu(Messages.translate("CUBI-0795"))
            val hitAreaMenuItem = CCheckMenuItem(Messages.translate("CUB3-0067"))
            // Hit area visibility starts from the saved ViewerUI_Main.preview.hitarea setting,
            // false by default, and is applied to the view panel before the toggle action is
            // attached.
            hitAreaMenuItem.setSelected(UUConfig.get("ViewerUI_Main.preview.hitarea", false) as Boolean)
            viewerPanel.viewPanel().setHitAreaVisible(hitAreaMenuItem.isSelected())
            hitAreaMenuItem.addOnAction(HitAreaToggleAction(hitAreaMenuItem, this@ViewerUI_Main))
            viewMenu.add(hitAreaMenuItem.getJCheckMenuItem())
            viewMenu.addSeparator()
            viewMenu.add(collisionMenuItem.getJCheckMenuItem())
            viewMenu.add(boundsMenuItem.getJCheckMenuItem())
            viewMenu.add(gridMenuItem.getJCheckMenuItem())

            viewMenu.addSeparator()
            val setting = CDlgMenuItem(Messages.translate("CUB3-1631"))
            setting.addOnAction { _ -> openParameterDialog() }
            viewMenu.add(setting.getJMenuItem())

            viewMenu.addSeparator()
            var parameterMenu = CDlgMenuItem(TITLE_SCENE_DIALOG)
            parameterMenu.addOnAction { _ -> openExternalAppDialog() }
            viewMenu.add(parameterMenu.getJMenuItem())

            viewMenu.addSeparator()
            parameterMenu = CDlgMenuItem(TITLE_FPS_DIALOG)
            parameterMenu.addOnAction { _ -> openExternalAppDialog() }
            viewMenu.add(parameterMenu.getJMenuItem())

            viewMenu.addSeparator()
            parameterMenu = CDlgMenuItem(TITLE_PHYSICS_DIALOG)
            parameterMenu.addOnAction { _ -> showRecordSettingsDialog() }
            viewMenu.add(parameterMenu.getJMenuItem())

            menuBar.getJMenuBar().add(viewMenu)

            val linkMenu = JMenu(Messages.translate("CUBI-0551"))

            val cubLinkItem = JMenuItem(Messages.translate("CUB3-3619"))
            // Opens the manual URL through BrowserLauncher.
            cubLinkItem.addActionListener {
                BrowserLauncher.open(AppContext.Links.Help.manualUrl())
            }

            linkMenu.add(cubLinkItem)
            menuBar.getJMenuBar().add(linkMenu)

            // The debug-only items toggle the viewer's debug drawing and the global physics debug
            // option, each starting from the current state.
            if (DebugUtil.isDebugMode()) {
                val debugMenu = CMenu(Messages.label("Debug"))
                val viewerMenu = CCheckMenuItem(Messages.translate("CUB3-1512"))
                viewerMenu.addOnAction { _ -> viewerData.setDebugDrawEnabled(viewerMenu.isSelected()) }
                viewerMenu.setSelected(viewerData.isDebugDrawEnabled())
                debugMenu.add(viewerMenu)
                val boxMenu = CCheckMenuItem(Messages.translate("CUB3-1637"))
                boxMenu.addOnAction { _ -> PhysicsDebugOption.setEnabled(boxMenu.isSelected()) }
                boxMenu.setSelected(PhysicsDebugOption.isEnabled())
                debugMenu.add(boxMenu)
                menuBar.getJMenuBar().add(debugMenu.getJMenu())
            }
        }

        /**
         * Every item built here calls handleCommand with cmd, whatever its shortcut.
         */
        protected fun createMenuItem(name: String, cmd: String, shortcut: Int, modif: Int): JMenuItem {
            val item = MenuUtil.createMenuItem(name, shortcut, modif)
            item.addActionListener { handleCommand(cmd) }
            return item
        }

        /**
         * Same as createMenuItem, but the label gets a dialog ellipsis.
         */
        private fun createDlgMenuItem(name: String, cmd: String, shortcut: Int, modif: Int): JMenuItem {
            val item = createMenuItem(name, cmd, shortcut, modif)
            item.setText(DialogText.withEllipsis(item.getText()))
            return item
        }

        /**
         * Copies viewerData's flags and the shuffle state into the buttons and check items.
         */
        fun updateButtonAndMenuState() {
            playButton.setSelected(viewerData.isPlaying())
            repeatButton.setSelected(viewerData.isRepeat())
            physicsMenuItem.setSelected(viewerData.isPhysicsEnabled())
            boundsMenuItem.setSelected(viewerData.isBoundsVisible())
            gridMenuItem.setSelected(viewerData.isGridVisible())
            collisionMenuItem.setSelected(viewerData.isCollisionVisible())
            repeatButton.setSelected(viewerData.isRepeat())
            continuousPlayButton.setSelected(viewerData.isContinuousPlay())
            shuffleButton.setSelected(motionManager.shuffle().isEnabled())
        }

        /**
         * Replaces the playlist combo's model with one that holds every playlist from the
         * repository, then resizes its popup.
         */
        fun updatePlaylist() {
            val repo = SceneBlendingRepository(viewerData)

            val comboBoxModel = DefaultComboBoxModel<PlaylistData>()
            for (pl in repo.playlists()) {
                comboBoxModel.addElement(pl)
            }

            cmbPlayList?.getJComboBox()?.setModel(comboBoxModel)
            cmbPlayList?.updatePopupWidth()
            cmbPlayList?.repaint()
        }

        /**
         * Rebuilds the scene list for the selected playlist, then appends the three poses, selects
         * the first entry and sets its tooltip; nothing is rebuilt without a playlist combo.
         */
        fun updateSceneList() {
            val repo = SceneBlendingRepository(viewerData)
            val list = viewerData.animationFileContent()?.sceneDocs
            val sceneListModel = DefaultComboBoxModel<SceneItem>()
            if (cmbPlayList != null) {
                if (cmbPlayList.getJComboBox().getModel().getSize() != 0) {
                    val index = cmbPlayList.getSelectedIndex()
                    val playData = repo.playlists()[index].getList()
                    for (playItem in playData) {
                        if (list != null) {
                            // Each entry is first matched as a scene. The scene needs a model
                            // track whose model guid equals viewerData.modelGuid; otherwise the
                            // entry is skipped without trying the group lookup.
                            val scene = list.firstOrNull { it.getSceneSource().getGuid() == playItem.getGuid() }
                            if (scene != null) {
                                val track = scene.getSceneSource().getAllTracks()
                                    .filterIsInstance<CMvTrack_Live2DModel_Source>()
                                    .firstOrNull { it.model.guid == viewerData.modelGuid }
                                    ?: continue
                                val motion = MovieTrackMotion(scene.getSceneSource().getGuid(), track, scene.getMovieInfo().duration, scene.getMovieInfo().fps)
                                sceneListModel.addElement(SceneItem(scene.getSceneSource().getSceneName(), scene.getSceneSource().getTag(), motion))
                                continue
                            }
                        }
                        // Failing a scene match, the entry is matched as a scene group; member
                        // scenes that are missing from the scene docs are dropped.
                        val group = repo.sceneGroups().firstOrNull { it.getGuid() == playItem.getGuid() }
                        if (group != null) {
                            val sceneList = group.getList().mapNotNull { scItem ->
                                list?.firstOrNull { it.getSceneSource().getGuid() == scItem.getSceneGuid() }
                            }

                            val fpsList = sceneList.map { it.getMovieInfo().fpsInt }
                            // The group gets an fps only when all its scenes share one: 30 and 30
                            // give 30, while 30 and 60 give null.
                            val groupFps = if (fpsList.allSame()) sceneList.firstOrNull()?.getMovieInfo()?.fpsInt else null
                            val sceneGroupMotion = SceneGroupMotion(group.getName(), group.getGuid(), groupFps)
                            sceneListModel.addElement(SceneItem(group.getName(), group.getName(), sceneGroupMotion))
                        }
                    }
                }

                for (pose in getPoseList()) {
                    sceneListModel.addElement(pose)
                }

                cmbSceneList?.getJComboBox()?.setModel(sceneListModel)
                if (cmbSceneList != null) {
                    cmbSceneList.setSelectedIndex(0)
                    val sceneItem = cmbSceneList.getSelectedItem()
                    // The tooltip is the tag, or the name when the tag is null.
                    val sceneName = sceneItem?.tag ?: cmbSceneList.getSelectedItem()?.name
                    cmbSceneList.setToolTipText(sceneName)
                }
            }
        }

        /**
         * Three built-in poses with empty tags, so the list shows their bracketed names.
         */
        private fun getPoseList(): List<SceneItem> {
            return listOf(
                SceneItem("[" + Messages.translate("CUB3-3620") + "]", "", IdlePose()),
                SceneItem("[" + Messages.translate("CUB3-3621") + "]", "", SittingPose()),
                SceneItem("[" + Messages.translate("CUB3-3622") + "]", "", LyingPose())
            )
        }

        /**
         * Starts empty and is filled by updatePlaylist; choosing a playlist rebuilds the scene
         * list and plays its selected scene from the start.
         */
        private fun createPlayList(): CComboBox<PlaylistData> {
            val list = CArrayList<PlaylistData>()
            val combo = CComboBox<PlaylistData>(list)
            // The long prototype value fixes the combo's display width, whatever the entries are.
            combo.getJComboBox().setPrototypeDisplayValue(PlaylistData("ZZZZZZZZZZZZZZZZZZ"))
            combo.setOnSelected { _ ->
                updateSceneList()
                this@ViewerUI_Main.selectScene()
            }
            return combo
        }

        private fun createSceneList(): CComboBox<SceneItem> {
            val repo = SceneBlendingRepository(viewerData)
            // The first scene list is built from the first playlist in the animation's scene
            // blending settings. Scenes come from the repository's scene documents, and a matched
            // scene is still checked against the scene groups.
            val playlist = viewerData.animationFileContent()?.animation?.getSceneBlendingSettings()?.getPlaylists()?.firstOrNull()
            val list = playlist?.getList()
            val listData = CArrayList<SceneItem>()

            val list2 = viewerData.animationFileContent()?.sceneDocs

            if (list != null) {
                for (item in list) {
                    val enterList = repo.sceneDocuments()
                    if (enterList != null) {
                        val scene = enterList.firstOrNull { it.getSceneSource().getGuid() == item.getGuid() }
                        if (scene != null) {
                            val track = scene.getSceneSource().getAllTracks()
                                .filterIsInstance<CMvTrack_Live2DModel_Source>()
                                .firstOrNull { it.model.guid == viewerData.modelGuid }
                                ?: continue
                            val motion =
                                MovieTrackMotion(scene.getSceneSource().getGuid(), track, scene.getMovieInfo().duration, scene.getMovieInfo().fps)
                            listData.add(SceneItem(scene.getSceneSource().getSceneName(), scene.getSceneSource().getTag(), motion))
                        }
                    }
                    val group = SceneBlendingRepository(viewerData).sceneGroups().firstOrNull { it.getGuid() == item.getGuid() }
                    if (group != null) {
                        val sceneList = group.getList().mapNotNull { scItem ->
                            list2?.firstOrNull { it.getSceneSource().getGuid() == scItem.getSceneGuid() }
                        }

                        val fpsList = sceneList.map { it.getMovieInfo().fpsInt }
                        val groupFps = if (fpsList.allSame()) sceneList.firstOrNull()?.getMovieInfo()?.fpsInt else null
                        val sceneGroupMotion = SceneGroupMotion(group.getName(), group.getGuid(), groupFps)
                        listData.add(SceneItem(group.getName(), group.getName(), sceneGroupMotion))
                    }
                }
            }

            // The three poses are always appended, so the list is never empty when an item is
            // picked below.
            for (pose in getPoseList()) {
                listData.add(pose)
            }

            val combo = CComboBox<SceneItem>(listData)
            combo.getJComboBox().setPrototypeDisplayValue(SceneItem("ZZZZZZZZZZZZZZZZZZ", "", LyingPose()))

            // The first entry whose name contains "idle", in any case, is chosen, so "Walk" then
            // "Idle_A" picks Idle_A; without such an entry the first entry is used. Its motion
            // becomes current straight away.
            val firstItem = listData.firstOrNull { it.name.contains("idle", true) } ?: listData.first()

            combo.setSelectedItem(firstItem)
            viewerData.setMotion(firstItem.motion)
            combo.setToolTipText(firstItem.toString())

            // Later selections go through SceneSelectHandler, and each repaint refreshes the
            // tooltip from the selected item's text.
            combo.setOnSelected(SceneSelectHandler(this@ViewerUI_Main))
            combo.setOnRepaintCalled { _ ->
                combo.setToolTipText(combo.getSelectedItem()?.toString())
            }

            return combo
        }
    }

    /**
     * The mouse drags over the model view: the left button moves [primary], the right button
     * [secondary], each from -1 to 1 on both axes, eased by a spring.
     */
    class DragState {
        val primary = DragInput()
        val secondary = DragInput()
        private var dragging = false
        /**
         * Set by saveParameters and read back through savedParameters(); null until then.
         */
        private var savedParameters: CParameterSet? = null

        fun isDragging(): Boolean = dragging

        fun setDragging(dragging: Boolean) {
            this.dragging = dragging
        }

        /** Keeps the parameter values from before a drag. */
        fun saveParameters(parameters: CParameterSet) {
            savedParameters = parameters
        }

        fun savedParameters(): CParameterSet? = savedParameters
    }

    /** One drag input: where the mouse points (the target) and the eased position that follows it. */
    class DragInput {
        /**
         * The spring holds both the target and the eased position; x and y read the eased
         * position.
         */
        private val spring = SpringSimulator()

        /** Sets the point the input moves to, -1 to 1 on both axes. */
        fun update(x: Float, y: Float) = spring.setTarget(x, y)

        /** Moves the eased position a step towards the target. */
        fun step(timeMillis: Long?, fps: Float?) = spring.update(timeMillis, fps)

        val x: Float
            get() = spring.getX()

        val y: Float
            get() = spring.getY()
    }

    companion object {
        /**
         * Command strings of the Edit menu, matched by identity in handleCommand.
         */
        val CMD_UNDO = "CMD_UNDO"
        val CMD_REDO = "CMD_REDO"
        val CMD_COPY = "CMD_COPY"
        val CMD_PASTE = "CMD_PASTE"
        /**
         * Card names used in cardPanel.
         */
        private val TAB_PHYSICS = "TAB_PHYSICS"
        private val TAB_SCENE = "TAB_SCENE"

        private val TITLE_PHYSICS_DIALOG = Messages.translate("CUB3-2027")
        private val TITLE_SCENE_DIALOG = Messages.translate("CUB3-3266")
        private val TITLE_FPS_DIALOG = Messages.translate("CUB3-3764")

        private const val PANEL_WIDTH = 900

        /**
         * Fallback fps when the box's selection is unusable; see resolveFps.
         */
        private const val DEFAULT_SCALE = 120.0

        /**
         * Seconds the simulation may lag before updateFrame jumps to the current time instead of
         * stepping.
         */
        private const val ZOOM_STEP = 5f

        /**
         * Turns on the extraction and loading of bundled motions in initViewer.
         */
        private var shouldExtractMotions: Boolean = false

        /**
         * Default viewer size passed to restoreWindowBounds.
         */
        private const val DIALOG_WIDTH = 1200

        private const val DIALOG_HEIGHT = 800

        private const val DEBUG_ENABLED = true

        /**
         * Default fps list, and what resetToDefaults restores.
         */
        val FPS_OPTIONS: List<Int> = mutableListOf(15, 30, 60, 120)

        val THEME_BACKGROUND = CColor(FlatLaFCommon.INSTANCE.getTheme().backgroundColor())

        val THEME_FOREGROUND = CColor(FlatLaFCommon.INSTANCE.getTheme().foregroundColor())

        private val ICON_PLAY = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ConPlay_24x24_Default.png"))

        private val ICON_PLAY_DISABLED = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ConPlay_24x24_Disabled.png"))

        private val ICON_SHUFFLE = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Shuffle_24x24_Default.png"))

        private val ICON_SHUFFLE_DISABLED = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Shuffle_24x24_Disabled.png"))

        private val ICON_STOP_PLAY = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Play_24x24_Default.png"))

        private val ICON_STOP_PLAY_DISABLED = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Play_24x24_Disabled.png"))

        private val ICON_STOP = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Stop_24x24_Default.png"))

        private val ICON_REPEAT = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Repeat_24x24_Default.png"))

        private val ICON_REPEAT_DISABLED = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Repeat_24x24_Disabled.png"))

        private val ICON_RECORD = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Record_24x24_Default.png"))

        private val ICON_RECORD_STOP = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/RecordStop-Colored_24x24_Default.png"))

        private val ICON_RECORD_COLORED = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Record-Colored_24x24_Default.png"))

        private val ICON_CARET_DOWN = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ThinCaretDown_16x24_Default.png"))

        private val ICON_CARET_DOWN_DISABLED = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ThinCaretDown_16x24_Disabled.png"))

        val ICON_FIT: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/FitToScreen_24x24_Default.png"))

        val ICON_ONE_TO_ONE: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/OneByOneScreen_24x24_Default.png"))

        val ICON_ROTATE_RIGHT: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/RotateRight_24x24_Default.png"))

        val ICON_ROTATE_LEFT: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/RotateLeft_24x24_Default.png"))

        /**
         * Default physics fps: the initial and fallback selection, and the value the box reselects
         * after a list reset.
         */
        val DEFAULT_FPS: Int
            get() = 60

        /** The fps the box selects after a reset of its list. */
        fun selectedSceneIndex(): Int = DEFAULT_FPS

        /** The colour of a scene list whose scene does not play at the physics fps. */
        fun alert(): CColor = CColor(FlatLaFCommon.INSTANCE.getTheme().errorTextColor())

        fun normal(): CColor = CColor(FlatLaFCommon.INSTANCE.getTheme().foregroundColor())

        /**
         * Inclusive range from 10 to 120: 9 and 121 fail, 10 and 120 pass, and null fails. The
         * range error message uses the same bounds.
         */
        fun isValidFps(fps: Int?): Boolean {
            return fps != null && fps >= 10 && fps <= 120
        }

        /**
         * Unpacks the bundled viewer_mtn.zip into dir. Any failure is logged as a warning, with
         * the exception message or a fixed text when it has none, and is not rethrown.
         */
        fun extractMotions(dir: File) {
            try {
                ZipUtil.extract(UtURL.getResource(Resources.root(), "viewer_mtn.zip").openStream(), dir, false)
            } catch (e: Exception) {
                AppLogger.warn(e.message ?: "can not open : viewer_mtn.zip")
            }
        }
    }

    /** The viewer's play settings, as read by the actions run from it ([count]). */
    fun options(): ViewerUI_Main = this

    /** The frame rate chosen in the viewer (frames per second); null while no valid one is chosen. */
    fun count(): Int? = fpsComboBox.getSelectedItem()?.toString()?.toIntOrNull()
}
