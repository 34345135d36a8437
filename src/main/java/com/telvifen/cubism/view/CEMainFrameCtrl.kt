package com.telvifen.cubism.view

import app.AppUtil
import app.text.LocaleSwitcher
import app.text.LocaleUtil
import app.text.Messages
import com.formdev.flatlaf.util.UIScale
import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.AppEnvironment
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.CommandIds
import com.telvifen.cubism.StartupTasks
import com.telvifen.cubism.appCtrlImpl.AnimationController
import com.telvifen.cubism.appCtrlImpl.EditActions
import com.telvifen.cubism.appCtrlImpl.ModelingActions
import com.telvifen.cubism.appCtrlImpl.ui.home.HomeDialog
import com.telvifen.cubism.appCtrlImpl.ui.shortcut.ShortcutManager
import com.telvifen.cubism.doc.IDocument
import com.telvifen.cubism.doc.animation.CSceneEditMode
import com.telvifen.cubism.doc.animation.ui.AutoMotionDialog
import com.telvifen.cubism.doc.model.deformer.autoYure.AutoYureDeformer
import com.telvifen.cubism.doc.model.drawable.ConflictPolygon
import com.telvifen.cubism.doc.model.extension.meshGenerator.ui.AutoMeshGenerate_DialogType
import com.telvifen.cubism.doc.model.extension.meshGenerator.ui.AutoMeshLauncher
import com.telvifen.cubism.doc.model.extension.rotate3d.EditorHost
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Base
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.modeling.CModelingEditMode_MeshEditor
import com.telvifen.cubism.doc.modeling.ui.artPath.ArtPathLinePicker
import com.telvifen.cubism.doc.webSocket.api.fileExport.FileExportStatus
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.setting.AppSetting.ParamSetting
import com.telvifen.cubism.setting.LicenseManager
import com.telvifen.cubism.setting.MotionPathSetting
import com.telvifen.cubism.setting.OnionskinSetting
import com.telvifen.cubism.util.InhouseLicense
import com.telvifen.cubism.util.QuitHandler
import com.telvifen.cubism.view.canvas.CanvasCtrl
import com.telvifen.cubism.view.check.ViewStateGate
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.CEViewContext_SceneView
import com.telvifen.cubism.view.context.RenderLoop
import com.telvifen.cubism.view.dialog.DeformerSettingDialog
import com.telvifen.cubism.view.dialog.ObjectTemplateDialog
import com.telvifen.cubism.view.dialog.ParameterTableDialog
import com.telvifen.cubism.view.dialog.RotationDeformerInterpolationDialog
import com.telvifen.cubism.view.dialog.SettingsDialog
import com.telvifen.cubism.view.dialog.WarpSettingDialog
import com.telvifen.cubism.view.gl.SGFramework.ClippingMaskPool
import com.telvifen.cubism.view.gl.SGFramework.SGWindowHost
import com.telvifen.cubism.view.gl.SGFramework.ViewportHelper
import com.telvifen.cubism.view.palette.PaletteTab
import com.telvifen.cubism.view.palette.deformer.CEPaletteCtrl_Deformer
import com.telvifen.cubism.view.palette.inspector.CEPaletteCtrl_Inspector
import com.telvifen.cubism.view.palette.log.CEPaletteCtrl_Log
import com.telvifen.cubism.view.palette.outliner.CEPaletteCtrl_Outliner
import com.telvifen.cubism.view.palette.parameter.CEPaletteCtrl_Param
import com.telvifen.cubism.view.palette.parameter.ParameterPaletteController
import com.telvifen.cubism.view.palette.parameter.dialog.ExtensionInterpolationDialog
import com.telvifen.cubism.view.palette.parts.CEPaletteCtrl_Parts
import com.telvifen.cubism.view.palette.project.CEPaletteCtrl_Project
import com.telvifen.cubism.view.palette.project.projectTree.PJWrapper_AnimationResource
import com.telvifen.cubism.view.palette.project.projectTree.PJWrapper_CModelingDocument
import com.telvifen.cubism.view.palette.scene.CEPaletteCtrl_Scene
import com.telvifen.cubism.view.palette.template.CEPaletteCtrl_Template
import com.telvifen.cubism.view.palette.timeline.CEPaletteCtrl_Timeline
import com.telvifen.cubism.view.palette.timeline.InternalCtrl_TimelinePalette
import com.telvifen.cubism.view.palette.timeline.Utils.FrameRate
import com.telvifen.cubism.view.palette.tool.CEPaletteCtrl_Tool
import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup
import com.telvifen.cubism.view.palette.tool.toolMode.ToolGroup_Controller
import com.telvifen.cubism.view.palette.tool.toolMode.ToolGroup_RotationDeformer
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolGroup_Arrow
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolGroup_BrushSelection
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolGroup_Lasso
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolMode_Arrow
import com.telvifen.cubism.view.palette.tool.toolMode.artPath.ToolGroup_ArtPath
import com.telvifen.cubism.view.palette.tool.toolMode.deformBrush.ToolGroup_DeformBrush
import com.telvifen.cubism.view.palette.tool.toolMode.glue.ToolGroup_Glue
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.ToolGroup_MeshEditor
import com.telvifen.cubism.view.palette.tool.toolMode.paramCtrl.ToolGroup_ParamCtrl
import com.telvifen.doc.IEditMode
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.MultiResImage
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.InspectorFactory
import com.telvifen.inspector.ObjectDef
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CColor
import com.telvifen.type.CCursor
import com.telvifen.type.CIcon
import com.telvifen.type.CImageIcon
import com.telvifen.type.CMultiResolutionImageIcon
import com.telvifen.ui.CWidget
import com.telvifen.ui.FlatLaF.ColorUtils
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.container.CContainer
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSeparator
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.control.CAbstractButton
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CButtonGroup
import com.telvifen.ui.control.CButtonModel
import com.telvifen.ui.control.CComboBox
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.control.CIconToggleButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.ModalOverlay
import com.telvifen.cubism.doc.model.drawable.artMesh.DrawEntity_ArtMesh_Selection
import com.telvifen.ui.cx.CX
import com.telvifen.ui.cx.CXLoadable
import com.telvifen.ui.dock.CPMLayoutWorkspace
import com.telvifen.ui.dock.CPaletteId
import com.telvifen.ui.dock.CWorkspaceId
import com.telvifen.ui.event.filedrop.dropFiles
import com.telvifen.ui.event.filedrop.dropText
import com.telvifen.ui.event.filedrop.dropTreeNodes
import com.telvifen.ui.menu.CButtonMenu
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.menu.CDlgMenuItem
import com.telvifen.ui.menu.CMenu
import com.telvifen.ui.menu.CMenuBar
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.window.CDialog
import com.telvifen.ui.window.CFrame
import com.telvifen.ui.window.CWindow
import com.telvifen.util.DebugUtil
import com.telvifen.util.FileUtils
import com.telvifen.util.FontFactory
import com.telvifen.util.GuiUtils
import com.telvifen.util.ResourceUtils
import com.telvifen.util.SwingTaskRunner
import com.telvifen.util.UUConfig
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads
import com.telvifen.util.debug.ClassFileLocator
import com.telvifen.util.async.ActionCallback
import com.telvifen.util.log.AppLogger
import com.telvifen.undo.CUndoManager
import res.Core_Res
import unnamed.StartupHooks
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Image
import java.awt.Insets
import java.awt.dnd.DropTarget
import java.awt.dnd.DropTargetAdapter
import java.awt.dnd.DropTargetDropEvent
import java.io.File
import java.util.HashMap
import java.util.LinkedList
import java.util.Locale
import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPopupMenu
import javax.swing.JSeparator
import javax.swing.JToggleButton
import javax.swing.ListCellRenderer
import javax.swing.SpringLayout
import javax.swing.ToolTipManager
import javax.swing.border.MatteBorder

/**
 * メインウインドウ。
 * Main window.
 */
class CEMainFrameCtrl(appCtrl: CEAppCtrl, completePack: CECompletePack) : ICTreeAccessible {
    /**
     * The application controller this window belongs to; commands that actionPerformed does not
     * handle itself are forwarded to it, and it supplies the current view context and document
     * that many methods here test.
     */
    internal val appCtrl: CEAppCtrl = appCtrl

    @ObjectDef(order = 150)
    @JvmField
    val completePack: CECompletePack = completePack

    /**
     * メインフレームが保持している複数のシーン間での選択状態を同期するためのヘルパー.
     */
    @HideInInspector
    val selectedObjectSyncManager = SelectionSyncHelper(this.completePack)

    @HideInInspector
    val cameraScaleSyncManager = PercentHolder()

    /**
     * Created before dockManager, canvasCtrl and the palettes, because Kotlin runs property
     * initializers in the order they are written. The inner controller's init block therefore runs
     * while those outer properties are still unassigned, and code called from that init must not
     * read them.
     */
    @ObjectDef(order = 200)
    val viewCtrl = CEMainFrameViewCtrl()

    /**
     * Computed on each read by casting the view controller's root; the cast fails if that root is
     * not a CFrame, so anything that reads mainFrame, setFileName and updateTitle included, needs
     * the layout to have been loaded first.
     */
    @ObjectDef(order = 250)
    val mainFrame: CFrame
        get() = viewCtrl.cxRoot as CFrame

    /**
     * Filled in buildFrame from a common shortcut resource, a platform resource and a user file,
     * after which its accelerators are installed on the frame.
     */
    @ObjectDef(order = 251)
    @JvmField
    val shortcutManager = ShortcutManager()

    /**
     * Receives this controller while it is still being constructed; buildFrame later hands it the
     * frame, the main container, the canvas and paletteList through setupPalette.
     */
    @ObjectDef(order = 300)
    @JvmField
    val dockManager = CEDockWrapper(this)

    /**
     * Each palette controller takes this window controller; they are built in the order written
     * here, which is also their order in paletteList.
     */
    @ObjectDef(order = 400)
    val paletteCtrl_deformer = CEPaletteCtrl_Deformer(this)
    @ObjectDef(order = 450)

    val paletteCtrl_inspector = CEPaletteCtrl_Inspector(this)

    @ObjectDef(order = 460)
    val paletteCtrl_tool = CEPaletteCtrl_Tool(this)

    @ObjectDef(order = 550)
    val paletteCtrl_log = CEPaletteCtrl_Log(this)

    @ObjectDef(order = 600)
    @JvmField
    val paletteCtrl_param = CEPaletteCtrl_Param(this)

    @ObjectDef(order = 650)
    val paletteCtrl_parts = CEPaletteCtrl_Parts(this)

    @ObjectDef(order = 750)
    val paletteCtrl_project = CEPaletteCtrl_Project(this)
    @ObjectDef(order = 751)
    val paletteCtrl_outliner = CEPaletteCtrl_Outliner(this)

    /**
     * The only palette controller that also receives the application controller directly.
     */
    @ObjectDef(order = 900)
    val paletteCtrl_timeline: CEPaletteCtrl_Timeline = CEPaletteCtrl_Timeline(this, this.appCtrl)

    @ObjectDef(order = 950)
    val paletteCtrl_scene = CEPaletteCtrl_Scene(this)

    @ObjectDef(order = 951)
    val paletteCtrl_template = CEPaletteCtrl_Template(this)

    /**
     * The eleven palette controllers in a fixed order. buildFrame passes the list to the dock
     * setup, treeAccess filters it for inspector children, and populatePaletteMenu looks up each
     * palette's tooltip in it by id, taking the first match.
     */
    @ObjectDef(order = 1000)
    @JvmField
    val paletteList: List<PaletteTab> = listOf(
            paletteCtrl_deformer,
            paletteCtrl_inspector,
            paletteCtrl_tool,
            paletteCtrl_log,
            paletteCtrl_param,
            paletteCtrl_parts,
            paletteCtrl_project,
            paletteCtrl_outliner,
            paletteCtrl_timeline,
            paletteCtrl_scene,
            paletteCtrl_template)

    /**
     * Window menu check items keyed by palette id, filled by populatePaletteMenu; a second palette
     * with the same id would replace the earlier entry here while both items stay in the menu.
     */
    var paletteMenuMap: HashMap<CPaletteId, CCheckMenuItem> = HashMap()

    /**
     * Host of the view windows; the drop handler asks it for the current view and its tab boxes,
     * and onFrameActivated takes the first window's panel for the render loop.
     */
    @ObjectDef(order = 1050)
    val viewManager = SGWindowHost(this, this.completePack)

    @ObjectDef(order = 1100)
    @JvmField
    val canvasCtrl = CanvasCtrl(this)

    /**
     * Empty until setFileName is first called; updateTitle appends whatever is stored here to a
     * freshly computed windowTitle.
     */
    @HideInInspector
    private var currentFileName: String = ""

    /**
     * The overlay color has alpha 0, so while the window is blocked nothing is darkened; the
     * overlay only catches input and shows the cursor given to setWindowAndPaletteBlocked.
     */
    val windowBlocker = ModalOverlay().apply {
        overlayColor = Color(0, 0, 0, 0)
    }

    /**
     * Only in local debug runs: logs a marker line and registers the dock wrapper under the key
     * "Dock" in the complete pack's debug data.
     */
    init {
        if (DebugUtil.isDebugLocal()) {
            AppLogger.debug(Messages.identity("####################### Dock\u306e\u3067\u30d0\u30c3\u30b0\u8868\u793a ####################### "))
            this.completePack.debugData.put("Dock", this.dockManager)
        }
    }

    /**
     * Hands out the live map, not a copy, so a caller that changes it also changes what
     * updateSelectedToolGroupButton finds.
     */
    fun getToolGroupToButtonMap(): HashMap<AToolGroup, CAbstractButton> {
        return toolGroupToButtonMap
    }

    /**
     * Java-style accessors for the callers that write getCompletePack() and the like. The stored
     * properties they read are @JvmField, so these names do not clash with property getters on the
     * JVM; mainFrame has a computed getter, so its accessor takes another JVM name.
     */
    fun getCompletePack(): CECompletePack = completePack

    fun getShortcutManager(): ShortcutManager = shortcutManager

    fun getDockManager(): CEDockWrapper = dockManager

    fun getCanvasCtrl(): CanvasCtrl = canvasCtrl

    fun getPaletteCtrl_param(): CEPaletteCtrl_Param = paletteCtrl_param

    fun getPaletteList(): List<PaletteTab> = paletteList

    @JvmName("mainFrameOf")
    fun getMainFrame(): CFrame = mainFrame

    /**
     * Filled while buildFrame binds the tool buttons. ToolGroup_Arrow is bound twice, first to the
     * modeling arrow and then to the animator arrow, so the map keeps the animator button;
     * updateSelectedToolGroupButton picks the arrow button by view context instead of using this
     * entry.
     */
    private val toolGroupToButtonMap: HashMap<AToolGroup, CAbstractButton> = HashMap()

    /**
     * Called in insertion order at the end of every setEditMode call, after the GUI has been
     * switched; buildFrame adds updateEditMenu here so Undo and Redo follow each mode change.
     */
    @Deprecated("#-# 直接参照せずにCECompletePack.addCurrentEditModeChanged経由でセットすること")
    val currentEditModeChangedListeners: ArrayList<(IEditMode?) -> Unit> = ArrayList<(IEditMode?) -> Unit>()

    /**
     * Upper bound for resistRecentFileList: when a registration makes the list one longer than
     * this, the oldest line is dropped, so the stored list never exceeds twenty lines after a
     * registration.
     */
    private val SAVE_RECENT_FILE_MAX = 20

    /** メニューのファイル履歴 / recent file history menu */
    lateinit var menuFileRecentFileHistory: CMenu

    // 最新のファイル
    var recentFilePath: String? = null

    /**
     * The inspector tree shows as children only those palettes in paletteList that implement
     * ICTreeAccessible, in list order; the others are left out silently.
     */
    override val treeAccess: ListTreeAccess = object : ListTreeAccess(this) {
        override fun getChildren(selector: TreeSelector): List<*> {
            return paletteList.filterIsInstance<ICTreeAccessible>()
        }
    }

    /**
     * メインウィンドウとフローティングパレットへの操作をブロックする
     */
    fun setWindowAndPaletteBlocked(block: Boolean, cursor: CCursor? = null) {
        (viewCtrl.cxRoot as CFrame).jFrame.setGlassPane(windowBlocker)
        // Both branches set the overlay cursor, so unblocking without a cursor passes null to it;
        // the glass pane is installed again on each call before either branch runs.
        if (block) {
            windowBlocker.cursor = cursor?.jCursor
            windowBlocker.showOverlay()

            // A glass pane covers only the frame's own root pane, so palettes floating outside the
            // frame are blocked separately through the dock wrapper.
            this.dockManager.blockFloatingPalette()
        } else {
            windowBlocker.cursor = cursor?.jCursor
            windowBlocker.hideOverlay()

            this.dockManager.unBlockFloatingPalette()
        }
    }


    /**
     * Must run after the frame has been built, since it reads the frame and asserts that its menu
     * bar is already attached.
     */
    fun setup() {
        val mainFrame = viewCtrl.cxRoot as CFrame

        DebugUtil.assertTrue {
            mainFrame.jFrame.jMenuBar != null
        }

        // Only when ResourceUtils.isMacFlagL holds: the platform's quit request is routed to
        // AnimationController.requestQuit instead of closing the application directly.
        if (ResourceUtils.isMacFlagL) {
            QuitHandler.installQuitHandlerFor(mainFrame) { AnimationController.requestQuit(this.appCtrl) }
        }


        // Logged here because the frame exists by now; see outputUIScaleInfo for the uninitialized
        // case.
        outputUIScaleInfo()
    }


    /**
     * Casts the view controller's root to a frame and shows it; like mainFrame, this needs the
     * layout loaded.
     */
    fun show() {
        (viewCtrl.cxRoot as CFrame).setVisible(true)
    }

    /** 起動時の編集レベル */
    val initialEditLevel: Int
        get() = INITIAL_EDIT_LEVEL

    /** The icons of the main window, every size. */
    val windowIconImagesList: List<Image>
        get() = WINDOW_ICON_IMAGES_LIST

    /** アンケートボタンのアイコン (normal, pressed, under the mouse) */
    val surveyIcon: CIcon
        get() = SURVEY_ICON_DEFAULT

    val surveyIconPressed: CIcon
        get() = SURVEY_ICON_PRESSED

    val surveyIconRollover: CIcon
        get() = SURVEY_ICON_HOVER

    /** 最小化: the render loop stops until the window is active again. */
    fun onMainFrameIconified() {
        // autoUpdateTimer lives in the companion object, so stopping it here stops the render loop
        // for the whole class, not just for this instance; onFrameActivated starts it again.
        autoUpdateTimer.stop()
    }

    /**
     * The main window became active: the view flag is set and the render loop runs on the canvas
     * of the first view window (with no window, it waits for one).
     */
    fun onFrameActivated() {
        // This flag is what the view controller later reports as isReductionEnabled; it is true
        // while the main window is active and false after onFrameDeactivated.
        viewCtrl.setViewCtrlFlag(true)
        autoUpdateTimer.start(viewManager.getWindows().getOrNull(0)?.getPanelWrapper())
    }

    /** The main window lost the focus: the modeling views are drawn again in their inactive look. */
    fun onFrameDeactivated() {
        // Only modeling view contexts are asked to redraw; other view kinds keep their current
        // image until their next ordinary redraw.
        viewCtrl.setViewCtrlFlag(false)
        for (viewContext in appCtrl.allViewContext) {
            if (viewContext is CEViewContext_ModelingView) {
                viewContext.drawImpl.requestRedraw()
            }
        }
    }

    /**
     * A button or menu item of the main window was used: its action command is run as a command
     * of the application.
     */
    fun registerWindow(command: String) {
        // Used by visitFrame in buildFrame: every layout button and menu item with an action
        // command gets an action that passes that command here, and from here on to
        // actionPerformed with default options.
        actionPerformed(command)
    }

    /** ステータス表示: [message] in [color] at the bottom of the window for [showTime] seconds. */
    fun showInfo(message: String, color: CColor, showTime: Int) {
        // A new TimedStatusTextShower is created for each message; buildFrame routes ResourceUtils
        // status texts to this method.
        TimedStatusTextShower(viewCtrl).invoke(message, color, showTime)
    }

    /** A status text shown as a hint over the current view; [captureId] names the hint. */
    fun showVerboseInfo(message: String, color: CColor, showTime: Int, captureId: String?) {
        // Like showInfo, but through a new ViewHintShower built on this controller; ResourceUtils'
        // detailed status texts are routed here by buildFrame.
        ViewHintShower(this).invoke(message, color, showTime, captureId)
    }

    /** 自動メッシュ生成: the dialog of the mesh generation settings of the selected art meshes. */
    fun showAutoMeshDialog() {
        AutoMeshLauncher.show(completePack)
    }

    /**
     * Edit > Undo and Redo: enabled while the current document can undo or redo; Repeat: while Undo
     * is and a command ran.
     */
    fun updateEditMenu() {
        // All three items are recomputed from the current document on each call; buildFrame calls
        // this at start, after each edit mode change and whenever the undo manager's change
        // listener fires.
        val doc = appCtrl.currentDoc
        viewCtrl.menuUndo().setEnabled(EditActions.canUndo(doc))
        viewCtrl.menuRedo().setEnabled(EditActions.canRedo(doc))
        // Repeat needs both an undoable document and a recorded last command: for a freshly opened
        // document with no edits, canUndo is false, so Undo and Repeat are both disabled even if a
        // command ran before.
        viewCtrl.menuRepeat().setEnabled(EditActions.canUndo(doc) && appCtrl.lastCommand != null)
    }

    /** ホームダイアログ */
    fun showHomeDialog() {
        HomeDialog.open(appCtrl)
    }

    // ドロップされたファイルを読み込むタスク (run by SwingTaskRunner)

    private fun loadFileTask(ctrl: CEMainFrameCtrl, file: File): (ActionCallback) -> Unit = CEMainFrameCtrlLoadFile(ctrl, file)

    /**
     * These factories wrap a file into a task taking an ActionCallback, which the drop handler
     * runs with SwingTaskRunner.runSynchronously; each names the concrete task class used for one
     * kind of dropped or opened file.
     */
    private fun loadFileCopyTask(ctrl: CEMainFrameCtrl, file: File): (ActionCallback) -> Unit = CEMainFrameCtrlLoadFileCopy(ctrl, file)

    private fun exportToFileTask(file: File): (ActionCallback) -> Unit = TimelineStateFileSaver(file)

    private fun saveFileTask(file: File): (ActionCallback) -> Unit = CEMainFrameCtrlSaveFile(file)

    private fun saveFileCopyTask(file: File): (ActionCallback) -> Unit = CEMainFrameCtrlSaveFileCopy(file)

    private fun exportFileTask(file: File): (ActionCallback) -> Unit = CEMainFrameCtrlExportFile(file)

    private fun exportFileCopyTask(file: File): (ActionCallback) -> Unit = CEMainFrameCtrlExportFileCopy(file)


    /**
     * Resolves a command string: three kinds are handled here and return early, every other
     * command is forwarded unchanged with its options and call stack. Each call without arguments
     * gets its own new empty map and list as defaults.
     */
    fun actionPerformed(cmd: String,
                        options: Map<Any, Any> = HashMap(),
                        callstack: LinkedList<Any> = LinkedList<Any>()
    ) {
        when (cmd) {
            "CMD_DEBUG_OPEN_MAIN_FRAME" -> {
                // Opens the debug frame for this class and ends here, so the application
                // controller never sees this command.
                ClassFileLocator.openDebugFrame(CEMainFrameCtrl::class.java)
                return
            }

            "DUMMY" ->
                //何もしない
                return

            // The four language commands come from the locale items that buildFrame adds to the
            // settings menu; the view controller maps the command back to its language.
            SET_LOCALE_JA, SET_LOCALE_EN, SET_LOCALE_KO, SET_LOCALE_ZH -> {
                viewCtrl.changeLanguage(cmd)
                return
            }
        }



        // Forwarded with the same options map and call stack that this method received.
        appCtrl.actionPerformed(cmd, options, callstack)
    }

    fun setFileName(fileName: String) {
        // Stored so updateTitle can rebuild the title; before the first call the title is only
        // windowTitle.
        mainFrame.jFrame.title = (windowTitle + fileName)
        // windowTitle ends in a separator, so the file name is simply appended: a file name "a"
        // gives the computed title followed by "a".
        this.currentFileName = fileName
    }

    /**
     * windowTitle is a getter computed on each read, so a change of the licence name, the in-house
     * flag or the debug version flag shows up in the title here without a new file name.
     */
    fun updateTitle() {
        mainFrame.jFrame.title = (windowTitle + this.currentFileName)
    }


    /**
     * The lookup comes first, so a group that was never bound throws IllegalStateException even
     * before the arrow case is checked.
     */
    fun updateSelectedToolGroupButton(toolGroup: AToolGroup) {
        val end = this.toolGroupToButtonMap.get(toolGroup)
                ?: throw IllegalStateException("Not impl : " + toolGroup)

        // The arrow group has two buttons: in a scene view the animator arrow is selected, in any
        // other view the modeling arrow, whatever button the map holds.
        if (toolGroup == ToolGroup_Arrow) {
            if (appCtrl.currentViewContext is CEViewContext_SceneView) {
                viewCtrl.toolGroupArrowAnimator.setSelected(true)
            } else {
                viewCtrl.toolGroupArrow.setSelected(true)
            }
        } else {
            end.setSelected(true)

        }
    }


    /**
     * Every item in the art path menu is cast to CMenuItem, so an item of another type in that
     * menu would throw ClassCastException here.
     */
    fun setArtPathMenuEnabled(isEnabled: Boolean) {
        viewCtrl.menuArtPath.setEnabled(isEnabled)
        val it = viewCtrl.menuArtPath.getItems()
        for (element in it) {
            (element as CMenuItem).setEnabled(isEnabled)
        }

        // Whatever the loop above set, these three items always end disabled, whether isEnabled is
        // true or false.
        viewCtrl.menuItemForSeparateAutoGenerate.setEnabled(false)
        viewCtrl.menuItemForSeparatePickInfo.setEnabled(false)
        viewCtrl.menuItemForSeparateBind.setEnabled(false)
    }

    /**
     * 各モードによってGUIの表示、非表示、有効、無効を切り替える
     */
    fun setEditMode(editMode: IEditMode?) {
        // The animation editor flag is true for any scene edit mode and for the shared animation
        // edit mode, and does not require editMode to be non-null.
        val isAnimationEditor = editMode is CSceneEditMode || editMode == IEditMode.animationEditMode()
        var isModelingEditor = false
        var isModelingEditorMainEditMode = false
        var isModelingEditorMeshEditMode = false
        var isModelingEditorFormAnimationMode = false
        // A null edit mode leaves all four modeling flags false: the modeling toolbar is then
        // shown, the animation toolbar hidden, and every modeling tool button below disabled.
        if (editMode != null) {
            isModelingEditor = editMode is CModelingEditMode_Base
            isModelingEditorMainEditMode = editMode is CModelingEditMode_Main
            isModelingEditorMeshEditMode = editMode is CModelingEditMode_MeshEditor
            if (editMode is CModelingEditMode_Main) {
                val cuvec = editMode.completePack
                // The form animation flag reads the current view context of the edit mode's own
                // complete pack. Example: main modeling mode with a form animation view current
                // disables texture list, auto mesh, both deformer creation buttons and the
                // controller, rotation deformer, glue and mesh edit groups, while arrow, brush
                // selection, lasso, deform brush and art path stay enabled.
                if (cuvec.currentViewContext is CEViewContext_FormAnimationView) {
                    isModelingEditorFormAnimationMode = true
                }
            }
        }

        // Exactly one of the two toolbars is visible after each call, chosen only by the animation
        // editor flag.
        viewCtrl.modelingToolBar.setVisible(!isAnimationEditor)
        viewCtrl.animationToolBar.setVisible(isAnimationEditor)

        // テクスチャーリスト
        // モデリング編フォームアニメーション編集時は利用不可
        viewCtrl.toolBtnTextureList.setEnabled(isModelingEditorMainEditMode && !isModelingEditorFormAnimationMode)

        // 自動メッシュ生成
        viewCtrl.toolBtnAutoMesh.setEnabled(isModelingEditorMainEditMode && !isModelingEditorFormAnimationMode)

        // 変形器　ワープ
        viewCtrl.toolBtnCreateWarpDeformer.setEnabled(isModelingEditorMainEditMode && !isModelingEditorFormAnimationMode)

        // 変形器　回転
        viewCtrl.toolBtnCreateRotationDeformer.setEnabled(isModelingEditorMainEditMode && !isModelingEditorFormAnimationMode)

        // 矢印グループ
        viewCtrl.toolGroupArrow.setEnabled(isModelingEditorMainEditMode)

        // 選択ブラシグループ
        viewCtrl.toolGroupBrushSelection.setEnabled(isModelingEditorMainEditMode)

        // 投げ縄グループ
        viewCtrl.toolGroupLasso.setEnabled(isModelingEditorMainEditMode)

        // パペットワープグループ
        // モデリング編フォームアニメーション編集時は利用不可
        viewCtrl.toolGroupController.setEnabled(isModelingEditorMainEditMode && !isModelingEditorFormAnimationMode)

        // 制御点ブラシグループ
        viewCtrl.toolGroupDeformBrush.setEnabled(isModelingEditorMainEditMode)

        // パスグループ
        viewCtrl.toolGroupArtPath.setEnabled(isModelingEditorMainEditMode)

        // 演算グループ　回転
        // モデリング編フォームアニメーション編集時は利用不可
        viewCtrl.toolGroupRotationDeformer.setEnabled(isModelingEditorMainEditMode && !isModelingEditorFormAnimationMode)

        // 演算グループ　結合
        // モデリング編フォームアニメーション編集時は利用不可
        viewCtrl.toolGroupGlue.setEnabled(isModelingEditorMainEditMode && !isModelingEditorFormAnimationMode)

        // パラメータコントローラーグループ
        viewCtrl.toolGroupParamCtrl.setEnabled(isAnimationEditor)
        // The loop editing aid is a setting of each scene: its check shows that of the scene edited.
        viewCtrl.menuItem_switch_loop_editing_support.isSelected = (editMode as? CSceneEditMode)?.doc?.sceneSource?.loopMotionEditAssist == true

        // メッシュ編集グループ
        // モデリング編フォームアニメーション編集時は利用不可
        viewCtrl.toolGroupMeshEdit.setEnabled((isModelingEditorMainEditMode || isModelingEditorMeshEditMode) && !isModelingEditorFormAnimationMode)
        // The mesh edit menu is shown only in the mesh editor mode; it is hidden again in every
        // other mode.
        viewCtrl.menuMeshEdit.setVisible(isModelingEditorMeshEditMode)
        // The background color is read from the current theme on each call, so a theme change
        // takes effect on this menu at the next edit mode change.
        viewCtrl.menuMeshEdit.setBackgroundColor(CColor(FlatLaFCommon.theme.meshEditBackground()))


        // Inspector validation is switched on only while editing form animation in the main
        // modeling mode, and off in every other case including a null mode.
        InspectorFactory.validating = isModelingEditorFormAnimationMode

        //自動メッシュ生成ダイアログを閉じる
        AutoMeshGenerate_DialogType.closeDialog()

        // アートパスの編集ダイアログを閉じる
        ArtPathLinePicker.hide()

        //補間設定ダイアログを閉じる
        ExtensionInterpolationDialog.closeDialog()

        //回転器の補間設定ダイアログを閉じる
        RotationDeformerInterpolationDialog.closeDialog()

        //パラメータ表一覧ダイアログを閉じる
        ParameterTableDialog.closeDialog()

        // 3Dオブジェクトのプロパティなどを表示するダイアログを閉じる
        EditorHost.closeDialog()

        // 自動モーション生成ダイアログを閉じる
        AutoYureDeformer.closeDialog()


        // 新設計モーション自動生成ダイアログ
        val autoMotionDialog = AutoMotionDialog
        // This closing sequence runs on every call, whatever the previous mode was, so each of
        // these dialogs is closed even when the mode is set again to the same value.
        autoMotionDialog.closeDialog()


        // Entering form animation forces the arrow group and arrow mode, since several tool groups
        // were disabled above for that mode.
        if (isModelingEditorFormAnimationMode) {
            appCtrl.setupCurrentTool(ToolGroup_Arrow, ToolMode_Arrow, true)
        }

        // A one-time hint per document: it is shown when the main modeling mode is entered while a
        // form animation view exists in the document but is not the current view, and the document
        // has not shown it yet.
        if (editMode is CModelingEditMode_Main) {
            val doc = editMode.doc
            if (doc != null) {
                //モデリング編編集モード切り替え時に、フォームアニメーションビューが存在する場合は表示する
                if (!doc.isFaHintDialogShown) {
                    // When the form animation view is already current, no hint appears and the
                    // shown flag stays unset, so the hint can still appear at a later switch.
                    if (!(doc.completePack.currentViewContext is CEViewContext_FormAnimationView)) {
                        var hasFormAnimationView = false
                        for (viewContext in doc.viewContexts) {
                            if (viewContext is CEViewContext_FormAnimationView) {
                                hasFormAnimationView = true
                                break
                            }
                        }

                        // The message is the four translated texts joined with no separator;
                        // setting the flag afterwards stops the same document from showing it
                        // again.
                        if (hasFormAnimationView) {
                            UUOption.showInformationOnFrame(
                                Messages.translate("CUB3-2642")
                                        + Messages.translate("CUB3-2643")
                                        + Messages.translate("CUB3-2644")
                                        + Messages.translate("CUB3-2645")
                            )
                            // The flag is set only after the hint was shown, so documents without
                            // a form animation view are checked again on every later switch.
                            doc.isFaHintDialogShown = true
                        }
                    }
                }
            }
        }

        // Export status is updated after all the GUI changes above, before the listeners run.
        FileExportStatus.update()

        // Listeners run last, so they see the toolbars, menus and tool already switched for the
        // new mode.
        for (function in this.currentEditModeChangedListeners) {
            function.invoke(editMode)
        }
    }

    /**
     * ビューが変更された
     * @param newView 新しいビュー
     */
    fun viewContextChanged(newView: CEViewContext?) {
        // Resets the version selector to no selection (index -1) before the model's own version is
        // selected, so the previous view's version is not left selected when the new one is
        // applied.
        fun cleanupTargetVersionComboBox() {
            viewCtrl.targetVersionComboBox.setSelectedIndex(-1)
        }

        // Only a modeling view has a model and a target version; the pane with the real selector
        // is put back and set, without notifying, to that model's version.
        if (newView is CEViewContext_ModelingView) {
            viewCtrl.toolPanelSdkVersion.removeAll()
            cleanupTargetVersionComboBox()
            val targetVer = newView.model.source.targetVersion
            viewCtrl.targetVersionComboBox.setSelectedItem(targetVer, false)
            viewCtrl.toolPanelSdkVersion.add(viewCtrl.firstPane)
            // Revalidated after the children are swapped so the layout recomputes the pane with
            // its new content.
            viewCtrl.toolPanelSdkVersion.revalidate()
        } else {

            // For any other view, including null, the pane gets the placeholder: a disabled,
            // non-editable combo box holding one empty item.
            viewCtrl.toolPanelSdkVersion.removeAll()
            viewCtrl.toolPanelSdkVersion.add(viewCtrl.secondPane)
            viewCtrl.toolPanelSdkVersion.revalidate()
        }
    }


    /**
     * ファイルのリストの更新
     */
    fun updateFileRecentFileList(_saveConfig: String? = null) {
        // The old history items are removed through UiThreads.invokeAndReturn before the stored
        // text is read, so the menu is empty even when the method returns early below.
        UiThreads.invokeAndReturn { this.menuFileRecentFileHistory.getJMenu().removeAll() }

        // A caller that has just written the list passes the new text directly; otherwise it is
        // read from the configuration, with an empty text as the default.
        var saveConfigText = _saveConfig
        if (saveConfigText == null) saveConfigText = UUConfig.get<String>("cemainframectrl.MenuBar.Menu.File.RecentFileList", "")
        // A blank list disables both the recent file item and the history menu and ends here,
        // leaving the history menu empty.
        if (saveConfigText.isBlank()) {
            viewCtrl.menuItemFileRecentFile.setEnabled(false)
            viewCtrl.menuFileRecentFileHistory.setEnabled(false)
            return
        }

        viewCtrl.menuItemFileRecentFile.setEnabled(true)
        viewCtrl.menuFileRecentFileHistory.setEnabled(true)


        // 取得したファイルをメニューに追加する
        val split = saveConfigText.split("\n")
        val recentFileStr = split[split.count() - 1]
        // The newest path is kept for openRecentFile. Example: "a.x<TAB>A\nb.x<TAB>B" gives
        // recentFilePath "b.x". It is set before the existence check below, so it can name a file
        // that no longer exists.
        recentFilePath = recentFileStr.split("\t")[0]

        val filelist = ArrayList<Triple<String, String, File>>()
        // Walked in reverse so the newest entry comes first in the menu; lines whose file fails
        // FileUtils.exists are skipped.
        for (line in split.reversed()) {
            val recentFile = line.split("\t")
            val recentFilePath = recentFile[0]
            val file = File(recentFilePath)

            // ファイルの存在チェック
            if (FileUtils.exists(file, 100L) == true) {
                // A line without exactly one tab, such as one holding only a path, gets the name
                // "undefined".
                val recentFileName = if (recentFile.size == 2) recentFile[1] else "undefined"
                filelist.add(Triple(recentFileName, recentFilePath,file))//(名前、ファイルパス、ファイル)
            }
        }
        // The surviving entries are turned into menu items by CEMainFrameCtrlRecentFiles, run
        // through UiThreads.invokeAndReturn.
        UiThreads.invokeAndReturn(CEMainFrameCtrlRecentFiles(filelist,this))
    }

    /**
     * 　最近使ったファイルのリスト登録
     * @param filepath　ファイルパス
     */
    fun resistRecentFileList(filepath:String, fileName:String?) {

        // 取得済みの「最近使ったファイル」を取得
        val recentFileList = UUConfig.get<String?>("cemainframectrl.MenuBar.Menu.File.RecentFileList", null)?.split("\n")

        // Each entry is the path and name joined by a tab; a null name is written as the text
        // "null" by Kotlin string concatenation. Duplicates are found by the whole line, so the
        // same path stored under another name stays as a separate entry.
        var result:String
        // A null list means the key is absent from the configuration; the new entry then becomes
        // the whole list.
        if (recentFileList == null) {
            result = filepath + "\t" + fileName
        } else {
            // 一時リストに登録
            val newFileList = ArrayList<String>()
            // Existing lines keep their order; an exact duplicate of the new line is removed here
            // and the line is appended again at the end, so a reopened file moves to the newest
            // position.
            for (file in recentFileList) {
                // 重複したファイルパスを削除
                if (file == filepath + "\t" + fileName) continue

                newFileList.add(file)
            }
            // The new entry always goes last, matching the oldest-first order read by
            // updateFileRecentFileList.
            newFileList.add(filepath + "\t" + fileName)
            // 最大登録数を超えた場合は、先頭の一件を削除
            if (newFileList.size > SAVE_RECENT_FILE_MAX) {
                var afterContent = ""
                for (i in newFileList.withIndex()) {
                    if (i.index == 0) continue
                    afterContent += "${i.value}\n"
                }
                // Each kept line was written with a trailing newline; trim removes the last one so
                // the stored text ends on an entry.
                result = afterContent.trim()
            } else {
                // ファイル名を改行で区切って、一つの文字列にする
                result  =  newFileList.joinToString("\n")
            }
        }
        // Configファイル更新
        UUConfig.set("cemainframectrl.MenuBar.Menu.File.RecentFileList",result)
        // 最近使ったファイルのリスト更新
        updateFileRecentFileList(result)
    }

    /**
     * 　最近使ったファイルのリストをクリア
     */
    fun clearRecentFileList() {
        // Writing an empty text makes the refresh below take its blank-list path, which disables
        // the recent file item and the history menu.
        UUConfig.set("cemainframectrl.MenuBar.Menu.File.RecentFileList","")
        updateFileRecentFileList()
    }

    /**
     * 編集レベルのGUIを変更する
     */
    fun updateEditLevelGui(level: Int) {
        // Levels 1 to 3 each select their toolbar toggle and check only the matching item in both
        // the main and the form animation edit level menus; any other level throws
        // UnsupportedOperationException before anything below runs.
        when (level) {
            1 -> {
                viewCtrl.toggleEditLevel1.setSelected(true)
                viewCtrl.menuItemCheckBtnEditLevel1.setSelected(true)
                viewCtrl.menuItemCheckBtnEditLevel2.setSelected(false)
                viewCtrl.menuItemCheckBtnEditLevel3.setSelected(false)
                viewCtrl.menuItemFaCheckBtnEditLevel1.setSelected(true)
                viewCtrl.menuItemFaCheckBtnEditLevel2.setSelected(false)
                viewCtrl.menuItemFaCheckBtnEditLevel3.setSelected(false)
            }

            2 -> {
                viewCtrl.toggleEditLevel2.setSelected(true)
                viewCtrl.menuItemCheckBtnEditLevel1.setSelected(false)
                viewCtrl.menuItemCheckBtnEditLevel2.setSelected(true)
                viewCtrl.menuItemCheckBtnEditLevel3.setSelected(false)
                viewCtrl.menuItemFaCheckBtnEditLevel1.setSelected(false)
                viewCtrl.menuItemFaCheckBtnEditLevel2.setSelected(true)
                viewCtrl.menuItemFaCheckBtnEditLevel3.setSelected(false)
            }

            3 -> {
                viewCtrl.toggleEditLevel3.setSelected(true)
                viewCtrl.menuItemCheckBtnEditLevel1.setSelected(false)
                viewCtrl.menuItemCheckBtnEditLevel2.setSelected(false)
                viewCtrl.menuItemCheckBtnEditLevel3.setSelected(true)
                viewCtrl.menuItemFaCheckBtnEditLevel1.setSelected(false)
                viewCtrl.menuItemFaCheckBtnEditLevel2.setSelected(false)
                viewCtrl.menuItemFaCheckBtnEditLevel3.setSelected(true)
            }
            else -> {
                throw UnsupportedOperationException("not implemented : $level")
            }
        }

        // Without a current view context the palettes are left alone; only the buttons and check
        // items above change.
        if (completePack.currentViewContext == null) return

        //編集レベルが切り替わった際のパレット対応。
        //ワークスペースをいったん外して再びつけることで表示を更新する
        val wk = dockManager.paletteManager.getWorkspaceByGuid(dockManager.paletteManager.currentWorkspaceGuid)
        // The current workspace is looked up by its guid; if none is found, the default workspace
        // id is used instead.
        val id = wk?.id ?: CEDockWrapper.defaultWorkspaceId()
        // Changing to the same workspace detaches and reattaches it, which makes the palettes
        // redraw for the new edit level.
        dockManager.changeWorkspace(id)
    }

    /**
     * メニューの機能を制限/有効/無効にする。
     */
    fun setMenuFunctionalRestriction(restrict: Boolean) {
        // ファイル系メニューの制限
        viewCtrl.menuItemFileSave.setEnabled(restrict)
        // The parameter goes straight into setEnabled: true enables every file, CSV, collection
        // and template item listed here, and false disables them all.
        viewCtrl.menuItemFileSaveAs.setEnabled(restrict)
        viewCtrl.menuExportPictureAndAnimation.setEnabled(restrict)
        viewCtrl.menuFileExportModelSettingFile.setEnabled(restrict)
        // CSV系メニューの制限
        viewCtrl.menuCsvImportExportModelIds.setEnabled(restrict)
        viewCtrl.menuCsvImportExportModelIdsParameter.setEnabled(restrict)
        viewCtrl.menuCsvExportModelIds.setEnabled(restrict)
        viewCtrl.menuCsvImportModelIds.setEnabled(restrict)
        viewCtrl.menuCsvExportModelIdsParameter.setEnabled(restrict)
        viewCtrl.menuCsvImportModelIdsParameter.setEnabled(restrict)
        viewCtrl.menuCsvModelInfo.setEnabled(restrict)
        viewCtrl.menuCsvExportModelInfo.setEnabled(restrict)
        viewCtrl.menuCsvImportModelInfo.setEnabled(restrict)

        viewCtrl.menuFileCollection.setEnabled(restrict)

        //テンプレートモデルの書き出しメニューの制限
        viewCtrl.menuItemExportAsTemplate.setEnabled(restrict)
    }

    /**
     * The two tooltip arguments default to null, so a call without them passes null as the tooltip
     * of the register and revoke items; the online update item's tooltip is not changed.
     */
    fun setLicenseMenuEnable(
        enableRegist: Boolean,
        enableRevoke: Boolean,
        enableOnline: Boolean,
        registToolTipText: String? = null,
        revokeToolTipText: String? = null
    ) {

        // ライセンス登録メニュー
        viewCtrl.menuItemRegisterLicense.apply {
            setEnabled(enableRegist)
            setToolTipText(registToolTipText)
        }

        // ライセンス解除メニュー
        viewCtrl.menuItemRevokeLicense.apply {
            setEnabled(enableRevoke)
            setToolTipText(revokeToolTipText)
        }

        // ライセンスチェックメニュー
        viewCtrl.menuItemUpdateOnlineLicense.apply {
            setEnabled(enableOnline)
        }

    }

    /**
     * Returns at once while the view state gate blocks the default keyform lock check.
     */
    fun command_changeDefaultKeyformLocked() {
        if (ViewStateGate.isBlocked(ViewStateGate.defaultKeyformLockCheck())) return

        val currentDoc = completePack.currentDoc
        // A document that is not a modeling document, or one without a model source, counts as
        // unlocked, so the toggle then sends the lock action.
        val isDefaultKeyformLocked = if (currentDoc is CModelingDocument) {
            currentDoc.modelSource?.isDefaultKeyformLocked ?: false
        } else {
            false
        }

        // The action sent is the opposite of the current state: a locked default keyform is
        // unlocked and an unlocked one is locked.
        if (isDefaultKeyformLocked) {
            completePack.actionPerformed(ActionIds.unlockDefaultKeyform())
        } else {
            completePack.actionPerformed(ActionIds.lockDefaultKeyform())
        }
    }

    /**
     * The setting is flipped first; turning it on copies the parameter values across tabs at once
     * and repaints the canvas, turning it off copies nothing. The new value is saved either way.
     */
    fun command_syncParametersAcrossTabs() {
        // 設定を反転
        ParamSetting.syncParametersAcrossTabs = !ParamSetting.syncParametersAcrossTabs

        // 有効化された場合、実際にパラメーター値を更新
        if (ParamSetting.syncParametersAcrossTabs) {
            ParameterPaletteController.syncParameterValues(completePack, { completePack.repaintCanvas() })
        }

        // Configの更新(UUConfig：設定の永続化で保存)
        UUConfig.set(ParamSetting.syncParametersKey, ParamSetting.syncParametersAcrossTabs)
    }

    /**
     * UIスケール情報をAppLoggerに出力
     */
    private fun outputUIScaleInfo() {
        // The graphics configuration can be null; the log then states the scale is uninitialized
        // instead of a percentage.
        val graphicsConfiguration = mainFrame.jFrame.graphicsConfiguration
        if (graphicsConfiguration != null) {
            // The factor is logged as a percentage with two decimals: a factor of 1.5 is written
            // as "150.00%".
            val boundScaleFactor = UIScale.getSystemScaleFactor(graphicsConfiguration)
            AppLogger.info(Messages.identity("application ui scale : %.2f%%".format(boundScaleFactor * 100)), true)
        } else {
            AppLogger.info(Messages.identity("application ui scale : uninitialized."), true)
        }
    }

    /**
     * Handles drops on the main frame: finds the tab box under the drop point, makes its view
     * context current, decides whether the drop hit the tab header, then loads dragged project
     * tree nodes and dragged files in that order.
     */
    inner class DropHandler : DropTargetAdapter() {
      override fun drop(e: DropTargetDropEvent) {
        // The drop location is converted with ViewportHelper.toVector into the coordinates that
        // getActiveCEViewTabboxInNDC expects; with no active view window, the tab box and its
        // context stay null.
        val point = e.location
        val mainViewPanel = viewManager.currentView.mainViewPanel
        val v = ViewportHelper.toVector(mainViewPanel, point)
        val window = viewManager.currentView.activeViewWindow
        val tabbox = window?.getActiveCEViewTabboxInNDC(v)
        val ctx = tabbox?.activeArea?.viewContext__testImpl
        // The view under the drop point becomes current before any file is loaded, so the loads
        // below act on that view.
        if (ctx != null) {
          completePack.setCurrentViewContext(ctx)
        }
        val mCtx = ctx as? CEViewContext_ModelingView
        val aCtx = ctx as? CEViewContext_SceneView
        // Header strip of the tab box; drops on it count as drops on the tab, not the view
        val largeRect = GRectF().apply {
          val rect = tabbox?.getBounds01onComp()
          if (rect != null) {
            setRect(rect)
            height = ClippingMaskPool.Sizes.headerHeight() / viewManager.currentView.mainViewPanel.jComponent.height
          } else {
            height = ClippingMaskPool.Sizes.headerHeight()
          }
        }
        // priority is true when the drop point lies in the header strip; a drop there on a scene
        // view is treated like one on a modeling view and goes through the loading tasks instead
        // of openFile.
        val priority = largeRect.contains(v)
        
        // Tree nodes dragged from the project palette are logged with their class names before
        // they are processed.
        val treeValues = e.dropTreeNodes()
        val treeValuesText = treeValues?.joinToString { t ->
          "dragValue(${t.javaClass.name}) treeValues : $t"
        }
        AppLogger.info("treeValues : $treeValuesText")
        // Each node yields a file from a modeling document wrapper or, failing that, from an
        // animation resource wrapper's source file; nodes giving neither are skipped.
        if (treeValues != null) {
          for (treeValue in treeValues) {
            var file = (treeValue as? PJWrapper_CModelingDocument)?.doc?.file
            if (file != null) {
            } else {
              file = (treeValue as? PJWrapper_AnimationResource)?.resourceRef?.srcFile
              if (file != null) {
              } else {
                continue
              }
            }
            // On a scene view outside the header, the file goes through openFile, which picks a
            // task by file type.
            if (aCtx != null && !priority) {
              openFile(file)
              continue
            }
            
            // The comparison here is case-sensitive; a file matching the moc3 extension resets the
            // animation controller before it is loaded.
            if (AppContext.getMoc3Extension() == file.extension) {
              AnimationController.reset()
            }
            // Runs synchronously, so nodes are loaded one at a time in the order they were
            // dragged.
            SwingTaskRunner.runSynchronously(loadFileTask(this@CEMainFrameCtrl, file))
          }
        }
        
        val text = e.dropText()
        val text2 = text?.let { "string : $it" }
        
        // Dragged files are handled after all tree nodes, so a drop carrying both loads the nodes
        // first.
        val dragValues = e.dropFiles()
        if (dragValues != null) {
          for (value in dragValues) {
            // A file that does not exist ends the whole drop here, so the files after it in the
            // same drop are not handled at all.
            if (!value.exists()) {
                return
            }
            // Same test as for tree nodes: a scene view hit outside the header.
            val isAnimeView = aCtx != null && !priority
  
            // PSD files and files with the moc extension always take this path; model, cmo and
            // sound files take it only on a scene view outside the header, and otherwise fall
            // through to loadFileCopyTask.
            if (AppContext.isPsdFile(value) || value.extension == AppContext.getMocExtension() ||
                isAnimeView && (AppContext.isModelFile(value) || AppContext.isCmoFile(value)
                        || AppContext.isSoundFile(value))
            ) {
              // Outside a scene view the default action runs first; if afterwards the current view
              // context still has the same guid as before, the drop ends here without loading this
              // file or any later one.
              if (!isAnimeView) {
                val c0 = completePack.getCurrentViewContext()
                val guid = c0?.getViewContextGuid()
                completePack.actionPerformed(CommandIds.getDefaultAction())
                val c = completePack.getCurrentViewContext()
                // Both guids can be null, and null equals null, so a missing view context before
                // and after the action also ends the drop.
                if (guid == c?.getViewContextGuid()) return
              }
              openFile(value)
              continue
            }
            
            // Unlike the tree node path, the extension is lower-cased here with the default locale
            // before the moc3 test, so a file ending in upper-case letters also resets the
            // animation controller.
            val ext = value.extension.lowercase(Locale.getDefault())
            if (ext == AppContext.getMoc3Extension()) {
              // moc3取込み後はモーションを停止する
              AnimationController.reset()
            }
            
            // Every dropped file that did not take the openFile path is loaded through
            // loadFileCopyTask.
            SwingTaskRunner.runSynchronously(loadFileCopyTask(this@CEMainFrameCtrl, value))
          }
        }
      }
  
      /**
       * Picks one task by file type, testing model, PSD, moc extension, cmo and sound files in
       * that order, so the first match wins and later tests are not reached; other files are only
       * logged.
       */
      private fun openFile(value: File?) {
        if (value == null) return
        if (AppContext.isModelFile(value)) {
          SwingTaskRunner.runSynchronously(exportToFileTask(value))
        } else if (AppContext.isPsdFile(value)) {
          InternalCtrl_TimelinePalette.prepare()
          SwingTaskRunner.runSynchronously(saveFileTask(value))
        } else if (value.extension == AppContext.getMocExtension()) {
          // A moc file is converted first; when the conversion returns null, nothing is prepared
          // or loaded.
          val moc3 = InternalCtrl_TimelinePalette.convertFile(value)
          if (null != moc3) {
            InternalCtrl_TimelinePalette.prepare()
            SwingTaskRunner.runSynchronously(saveFileCopyTask(moc3))
          }
        } else if (AppContext.isCmoFile(value)) {
          SwingTaskRunner.runSynchronously(exportFileTask(value))
        } else if (AppContext.isSoundFile(value)) {
          // A sound file that FrameRate does not support resets the frame rate and is not loaded.
          if (!FrameRate.isSupported(value)) {
            FrameRate.reset()
            return
          }
          SwingTaskRunner.runSynchronously(exportFileCopyTask(value))
        } else {
          // The unsupported file is logged at info level; nothing else happens for it.
          AppLogger.info("not supported : $value")
        }
      }
    }

    /**
     * The inner view controller for the layout "CEMainFrame.cx": its lateinit fields hold the
     * layout's widgets, and its buildFrame wires them. Reading one of those fields before it is
     * set throws UninitializedPropertyAccessException, so its accessors are usable only after the
     * layout has been loaded.
     */
    inner class CEMainFrameViewCtrl : CXLoadable("CEMainFrame.cx") {
        @CX
        lateinit var mainContainer: CSimplePane
        @CX
        lateinit var toolSet_modelingMode: CHBox
        @CX
        lateinit var toolSet_animatorMode: CHBox
        @CX
        lateinit var toolGroup_rotationDeformer: CIconToggleButton
        @CX
        lateinit var toolGroup_arrow: CIconToggleButton
        @CX
        lateinit var toolGroup_brushSelection: CIconToggleButton
        @CX
        lateinit var toolGroup_lasso: CIconToggleButton
        @CX
        lateinit var toolGroup_controller: CIconToggleButton
        @CX
        lateinit var toolGroup_deformBrush: CIconToggleButton
        @CX
        lateinit var toolGroup_glue: CIconToggleButton
        @CX
        lateinit var toolGroup_artPath: CIconToggleButton
        @CX
        lateinit var toolGroup_paramCtrl: CIconToggleButton
        @CX
        lateinit var toolGroup_arrow_animator: CIconToggleButton
        @CX
        lateinit var toolGroup_meshEdit: CIconToggleButton
        @CX
        lateinit var toolBtn_autoMesh: CIconButton
        @CX
        lateinit var toolBtn_textureList: CIconButton
        @CX
        lateinit var toolPanel_sdkVersion: CSimplePane
        @CX
        lateinit var toolPanel_changeWorkspace: CSimplePane
        @CX
        lateinit var toolBtn_createWarpDeformer: CIconButton
        @CX
        lateinit var toolBtn_createRotationDeformer: CIconButton
        @CX
        lateinit var toolBtn_openHomeDialog: CIconButton
        @CX
        lateinit var toolBtn_openNizimaPage: CButton
        @CX
        lateinit var toolBtn_openSurveyPage: CButton
        @CX
        lateinit var separator_Nizima_Survey: CSeparator
        @CX
        lateinit var menu_showParamCtrlTargetTracking: CCheckMenuItem
        @CX
        lateinit var menu_enablePlaybackCache: CCheckMenuItem
        @CX
        lateinit var menu_showParamCtrlMarker: CCheckMenuItem
        @CX
        lateinit var menuItem_checkBtnEditLevel1: CCheckMenuItem
        @CX
        lateinit var menuItem_checkBtnEditLevel2: CCheckMenuItem
        @CX
        lateinit var menuItem_checkBtnEditLevel3: CCheckMenuItem
        @CX
        lateinit var menuItem_fa_checkBtnEditLevel1: CCheckMenuItem
        @CX
        lateinit var menuItem_fa_checkBtnEditLevel2: CCheckMenuItem
        @CX
        lateinit var menuItem_fa_checkBtnEditLevel3: CCheckMenuItem
        @CX
        lateinit var labelBottomLeft: CLabel
        @CX
        lateinit var labelBottomRight: CLabel
        @CX
        lateinit var menu_developer: CMenu
        @CX
        lateinit var menuItem_undo: CMenuItem
        @CX
        lateinit var menuItem_redo: CMenuItem
        @CX
        lateinit var menuItem_repeat: CMenuItem
        @CX
        lateinit var menuItem_showMesh4Viewer: CCheckMenuItem
        @CX
        lateinit var menuItem_showMesh4Ghost: CCheckMenuItem
        /**
         * Shared by every button bound through bindToolGroupButton and bindToolModeButton, so the
         * tool group buttons form one group.
         */
        private val toolButtonGroup = CButtonGroup()
        /**
         * Holds the three edit level toggle buttons, joined to it by bindEditLevelButton.
         */
        private val editLevelButtons = CButtonGroup()
        @CX
        lateinit var drawArtMeshVertexIndex: CCheckMenuItem
        @CX
        lateinit var drawArtMeshVertexId: CCheckMenuItem
        @CX
        lateinit var menu_display_grid: CCheckMenuItem
        @CX
        lateinit var menu_display_guide_modeling: CCheckMenuItem
        @CX
        lateinit var menu_display_guide: CCheckMenuItem
        @CX
        lateinit var snapToGuide: CCheckMenuItem
        @CX
        lateinit var menu_display_highLight_outside_of_parent_deformer: CCheckMenuItem
        @CX
        lateinit var menu_display_highLight_deformer_child: CCheckMenuItem
        @CX
        lateinit var menu_isHighlightConflictPolygon: CCheckMenuItem
        @CX
        lateinit var menu_show_child_under_warp_deformer_ctrl_mode: CCheckMenuItem
        @CX
        lateinit var menu_show_art_mesh_point: CCheckMenuItem

        @CX
        lateinit var menuItem_file_recent_file: CMenuItem
        @CX
        lateinit var menu_file_recent_fileHistory: CMenu
        @CX
        lateinit var menu_modeling: CMenu
        @CX
        lateinit var menu_animation: CMenu
        @CX
        lateinit var menu_animation_material: CMenu
        @CX
        lateinit var menu_scene: CMenu
        @CX
        lateinit var menu_track: CMenu
        @CX
        lateinit var menu_paramCtrl_calcOrderSettingDialog: CDlgMenuItem
        @CX
        lateinit var menu_paramCtrl_lineParamCtrlReverseDirection: CMenuItem
        @CX
        lateinit var menu_paramCtrl_splitLineParamCtrl: CMenuItem
        @CX
        lateinit var menu_paramCtrl_convertToLineParamCtrl: CMenuItem
        @CX
        lateinit var menu_paramCtrl_displaySettingDialog: CDlgMenuItem
        @CX
        lateinit var menuItem_switch_edit_mode: CMenuItem
        @CX
        lateinit var menu_formAnimation: CMenu
        @CX
        lateinit var menu_meshEdit: CMenu
        @CX
        lateinit var menu_artPath: CMenu
        @CX
        lateinit var menuItem_for_separate_auto_generate: CMenuItem
        @CX
        lateinit var menuItem_for_separate_pick_info: CMenuItem
        @CX
        lateinit var menuItem_for_separate_bind: CMenuItem
        @CX
        lateinit var menu_lockDefaultForm: CCheckMenuItem
        @CX
        lateinit var menu_syncParametersAcrossTabs: CCheckMenuItem
        @CX
        lateinit var menu_showUserOperation: CCheckMenuItem
        @CX
        lateinit var menu_window: CMenu

        @CX
        lateinit var menu_workspace: CMenu
        @CX
        lateinit var menuItem_workspaceListEnd: CMenuItem
        @CX
        lateinit var menuItem_hidePalette: CMenuItem
        @CX
        lateinit var menuItem_restorePalette: CMenuItem
        @CX
        lateinit var menu_help: CMenu
        @CX
        lateinit var menu_help_for_alpha: CMenu
        @CX
        lateinit var hiddenMenu: CMenu
        @CX
        lateinit var hiddenDebugMenu: CMenu
        @CX
        lateinit var menuItem_file_save: CMenuItem
        @CX
        lateinit var menuItem_file_save_as: CMenuItem
        @CX
        lateinit var menu_export_picture_and_animation: CMenu
        @CX
        lateinit var menu_file_export_model_setting_file: CMenu
        @CX
        lateinit var menu_setting: CMenu
        @CX
        lateinit var menuItem_resize_model_document: CMenuItem

        @CX
        lateinit var menuItem_focus_on_selected_objects: CMenuItem
        @CX
        lateinit var menuItem_sync_view_camera: CMenuItem
        @CX
        lateinit var menuItem_delete_deformer_and_set_param: CMenuItem
        @CX
        lateinit var menuItem_copy_shape: CMenuItem
        @CX
        lateinit var menuItem_paste_shape: CMenuItem
        @CX
        lateinit var menuItem_blend_shape: CMenuItem
        @CX
        lateinit var menuItem_open_paste_blend_setting_dialog: CMenuItem
        @CX
        lateinit var menuItem_display_multi_paste_shape_dialog: CCheckMenuItem
        @CX
        lateinit var menuItem_solo: CMenuItem

        @CX
        lateinit var menuItem_screen_shot_to_artmesh: CMenuItem

        @CX
        lateinit var menuItem_validateDeformerDialog: CMenuItem


        @CX
        lateinit var menu_csv_import_export_model_ids: CMenu
        @CX
        lateinit var menu_csv_import_export_model_ids_parameter: CMenu
        @CX
        lateinit var menu_csv_export_model_ids: CMenuItem
        @CX
        lateinit var menu_csv_import_model_ids: CMenuItem
        @CX
        lateinit var menu_csv_export_model_ids_parameter: CMenuItem
        @CX
        lateinit var menu_csv_import_model_ids_parameter: CMenuItem
        @CX
        lateinit var menu_csv_model_info: CMenuItem
        @CX
        lateinit var menu_csv_export_model_info: CMenuItem
        @CX
        lateinit var menu_csv_import_model_info: CMenuItem
        @CX
        lateinit var menuItem_register_license: CMenuItem
        @CX
        lateinit var menuItem_revoke_license: CMenuItem
        @CX
        lateinit var menuItem_update_online_license: CMenuItem

        @CX
        lateinit var toggle_editLevel_1: CIconToggleButton
        @CX
        lateinit var toggle_editLevel_2: CIconToggleButton
        @CX
        lateinit var toggle_editLevel_3: CIconToggleButton


        // MenuItem group animation
        @CX
        lateinit var menuItem_export_model_as_png: CMenuItem
        @CX
        lateinit var menuItem_export_scene_as_animated_gif: CMenuItem
        @CX
        lateinit var menuItem_export_scene_as_png: CMenuItem
        @CX
        lateinit var menuItem_export_model_as_psd: CMenuItem
        @CX
        lateinit var menuItem_export_scene_as_video: CMenuItem
        @CX
        lateinit var menuItem_export_embedded_model: CMenuItem
        @CX
        lateinit var menuItem_export_motion: CMenuItem
        @CX
        lateinit var menuItem_export_physics_setting: CMenuItem
        @CX
        lateinit var menuItem_export_as_template: CMenuItem
        @CX
        lateinit var menuItem_show_viewer: CMenuItem

        // MenuItem group for modeler and animator
        @CX
        lateinit var menu_file_collection: CMenuItem
        @CX
        lateinit var menuItem_hide_Selected_State: CCheckMenuItem
        @CX
        lateinit var menuItem_show_model_by_raw_image: CCheckMenuItem
        @CX
        lateinit var menuItem_show_model_by_texture_atlas: CCheckMenuItem
        @CX
        lateinit var menuItem_reload_model: CMenuItem
        @CX
        lateinit var menuItem_replace_model: CDlgMenuItem
        @CX
        lateinit var menuItem_replace_model_resource: CDlgMenuItem

        // MenuItem group for animator
        @CX
        lateinit var menuItem_add_scene: CMenuItem
        @CX
        lateinit var menuItem_import_scene_from_animation: CDlgMenuItem
        @CX
        lateinit var menuItem_create_scene_from_sounds: CDlgMenuItem
        @CX
        lateinit var menuItem_switch_loop_editing_support: CMenuItem
        @CX
        lateinit var menuItem_param_controller_preview_bake: CMenuItem
        @CX
        lateinit var menuItem_bake_physics: CDlgMenuItem
        @CX
        lateinit var menuItem_bake_motion_sync: CDlgMenuItem
        @CX
        lateinit var menuItem_lipsync: CDlgMenuItem

        // MenuItem group for preview
        @CX
        lateinit var menuItem_set_start_track: CMenuItem
        @CX
        lateinit var menuItem_set_end_track: CMenuItem

        @CX
        lateinit var menuItem_move_track_indicator: CMenuItem

        @CX
        lateinit var menuItem_move_start: CMenuItem
        @CX
        lateinit var menuItem_move_end: CMenuItem
        @CX
        lateinit var menuItem_move_start_workspace: CMenuItem
        @CX
        lateinit var menuItem_move_end_workspace: CMenuItem
        @CX
        lateinit var menuItem_prev_frame: CMenuItem
        @CX
        lateinit var menuItem_next_frame: CMenuItem

        @CX
        lateinit var menuItem_prev_keyframe: CMenuItem
        @CX
        lateinit var menuItem_next_keyframe: CMenuItem

        @CX
        lateinit var menuItem_prev_track_keyframe: CMenuItem
        @CX
        lateinit var menuItem_next_track_keyframe: CMenuItem

        @CX
        lateinit var menuItem_prev_timeline_marker: CMenuItem
        @CX
        lateinit var menuItem_next_timeline_marker: CMenuItem

        @CX
        lateinit var menuItem_prev_onionskin_marker: CMenuItem
        @CX
        lateinit var menuItem_next_onionskin_marker: CMenuItem

        @CX
        lateinit var menuItem_set_start_workspace: CMenuItem
        @CX
        lateinit var menuItem_set_end_workspace: CMenuItem
        @CX
        lateinit var menuItem_show_full_workspace: CMenuItem
        @CX
        lateinit var menuItem_show_full_scene: CMenuItem
        @CX
        lateinit var menuItem_show_default_zoom: CMenuItem

        @CX
        lateinit var menuItem_fade_setting: CDlgMenuItem
        @CX
        lateinit var menuItem_reflect_fade: CDlgMenuItem

        // MenuItem group for parameter bookmark
        @CX
        lateinit var menu_show_parameter_bookmark_from_selected_attribute: CMenuItem
        @CX
        lateinit var menu_remove_labels_on_selected_tracks: CMenuItem
        @CX
        lateinit var menu_copy_parameter_bookmark_label: CMenuItem
        @CX
        lateinit var menu_show_label_copy_dialog: CDlgMenuItem

        @CX
        lateinit var menuItem_hideParameterBookmarkLabel: CCheckMenuItem

        @CX
        lateinit var menu_open_parameter_bookmark_setting: CDlgMenuItem

        // MenuItem group for marker
        @CX
        lateinit var menu_add_timeline_marker: CDlgMenuItem


        @CX
        lateinit var menuItem_create_formAnimation_key: CMenuItem


        @CX
        lateinit var menuItem_show_animation_preview_setting_dialog: CDlgMenuItem

        /**
         * Starts true and is set only through setViewCtrlFlag, that is, on window activation and
         * deactivation; read back as isReductionEnabled.
         */
        private var autoLoadEnabled = true

        /**
         * Holds the four preview reduction check items, added through addToPaletteGroup.
         */
        private val toolButtonGroup2 = CButtonGroup()
        @CX
        lateinit var menuItem_previewReductionRatio_1: CCheckMenuItem
        @CX
        lateinit var menuItem_previewReductionRatio_2: CCheckMenuItem
        @CX
        lateinit var menuItem_previewReductionRatio_4: CCheckMenuItem
        @CX
        lateinit var menuItem_previewReductionRatio_8: CCheckMenuItem

        /**
         * Holds the two show-mesh check items, added through addToViewGroup.
         */
        private val onionskinButtonGroup = CButtonGroup()
        @CX
        lateinit var menu_onionskin: CMenu

        @CX
        lateinit var menuItem_previewOnionskin_Modeler: CCheckMenuItem
        @CX
        lateinit var menuItem_previewOnionskin_Animator: CCheckMenuItem
        @CX
        lateinit var menuItem_previewOnionskin_FormAnimation: CCheckMenuItem
        @CX
        lateinit var menuItem_preview_motionpath_animator: CCheckMenuItem

        @CX
        lateinit var menuItem_isShowPopupHoveringObject: CCheckMenuItem

        /**
         * The locale item that sends SET_LOCALE_JA; its label is not translated.
         */
        private val gridMenuItem: CCheckMenuItem = CCheckMenuItem(Messages.identity("日本語")).apply {
            actionCommand = SET_LOCALE_JA
        }
        private val enLocaleItem: CCheckMenuItem = CCheckMenuItem(Messages.identity("English")).apply {
            actionCommand = SET_LOCALE_EN
        }
        /**
         * The locale item that sends SET_LOCALE_KO; it gets a font from FontFactory at the same
         * size as its default font.
         */
        private val guideMenuItem: CCheckMenuItem = CCheckMenuItem(Messages.identity("한국어")).apply {
            actionCommand = SET_LOCALE_KO
            font = FontFactory.malgunGothicFont(font.jFont.size)
        }
        private val zhLocaleItem: CCheckMenuItem = CCheckMenuItem(Messages.identity("简体中文")).apply {
            actionCommand = SET_LOCALE_ZH
        }
        /**
         * Maps each language to its locale item. mapOf keeps insertion order, so buildFrame adds
         * the items to the settings menu in this order; changeLanguage searches it by command and
         * updateLanguageSelection by language.
         */
        private val checkMenuItemsByEditMode = mapOf(
            LocaleUtil.Language.JA to gridMenuItem,
            LocaleUtil.Language.EN to enLocaleItem,
            LocaleUtil.Language.KO to guideMenuItem,
            LocaleUtil.Language.ZH to zhLocaleItem
        )
        /**
         * One dialog instance per view controller, shown again on each call of createWarpDeformer.
         */
        private var settingsDialog: WarpSettingDialog = WarpSettingDialog()
        /**
         * One dialog instance per view controller, shown again on each call of
         * createRotationDeformer.
         */
        private var exportDialog: DeformerSettingDialog = DeformerSettingDialog()
        /**
         * The workspace icon; its width and height size the blank icon in the workspace list rows,
         * and buildFrame shows it in a label over the workspace combo box.
         */
        private val icon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Workspace_24x24_Default.png"))
        /** ワークスペース / workspace  */
        private val workspaceComboBox: JComboBox<CPMLayoutWorkspace>
        /**
         * Replaced with a new group on each rebuildWorkspaceMenu, so only the current workspace
         * menu items share a group; selectCurrentWorkspaceItem searches this group.
         */
        private lateinit var buttonGroup: CButtonGroup
        /** ターゲットバージョン / target version  */
        lateinit var targetVersionComboBox: CComboBox<CETargetVersion.Version>
            private set

        fun targetVersionSelector(): CComboBox<CETargetVersion.Version> = targetVersionComboBox

        lateinit var firstPane: CSimplePane
            private set

        lateinit var placeholderPane: CSimplePane
            private set

        /**
         * Runs while the outer controller is still being constructed, since viewCtrl is one of its
         * first properties; the workspace listener receives that partly built outer controller.
         */
        init {
            workspaceComboBox = JComboBox<CPMLayoutWorkspace>().apply {
                renderer = object : ListCellRenderer<CPMLayoutWorkspace> {
                    private val label: JLabel = JLabel().apply { isOpaque = true }
                    private val separator: JSeparator = JSeparator()
                    // One icon instance is shared by all rows, sized to the workspace icon's width and
                    // height, so every entry reserves the same icon space and names line up.
                    private val icon: CImageIcon = CImageIcon(
                        CWritableImage(this@CEMainFrameViewCtrl.icon.iconWidth, this@CEMainFrameViewCtrl.icon.iconHeight)
                    )

                    override fun getListCellRendererComponent(
                        list: JList<out CPMLayoutWorkspace>,
                        workspace: CPMLayoutWorkspace?,
                        index: Int,
                        isSelected: Boolean,
                        hasFocus: Boolean
                    ): Component {
                        // The divider entry that rebuildWorkspaceList inserts between custom and
                        // preset workspaces is drawn as a separator instead of a label.
                        if (workspace?.id == CWorkspaceId.separator) return separator

                        label.text = workspace?.name
                        label.icon = icon.jIcon

                        if (isSelected) {
                            label.foreground = list.selectionForeground
                            label.background = list.selectionBackground
                        } else {
                            label.foreground = list.foreground
                            label.background = list.background
                        }

                        return label
                    }
                }

                // The combo box does not take keyboard focus when clicked.
                isFocusable = false

                layout = BorderLayout().apply { hgap = 5 }

                addActionListener(
                    CEMainFrameCtrlWorkspaceListener(this@apply, this@CEMainFrameCtrl)
                )
            }

            buttonGroup = CButtonGroup()
            // Lists every target version with the last one selected at first; the selection
            // callback is installed after that first selection, so the initial choice does not
            // call applyTargetVersion.
            targetVersionComboBox = CComboBox(CETargetVersion.Version.all()).apply {
                jComboBox.isFocusable = false
                toolTipText = Messages.translate("CUB3-1040")
                selectedIndex = items.size - 1
                setOnSelected { applyTargetVersion(it) }
            }
            // firstPane holds the real version selector and placeholderPane a disabled,
            // non-editable combo box with one empty item; viewContextChanged puts one or the other
            // into the toolbar pane.
            firstPane = CSimplePane()
            firstPane.add(targetVersionComboBox)
            placeholderPane = CSimplePane().apply {
                add(CComboBox<String>().apply {
                    jComboBox.isEditable = false
                    jComboBox.addItem("")
                    isEnabled = false
                })
            }
        }

        /**
         * Read-only properties returning the layout's widgets under camel-case names; each read
         * returns the lateinit field, so it throws before the layout has been loaded.
         */
        val menuFileRecentFileHistory: CMenu
            get() = menu_file_recent_fileHistory
        val menuModeling: CMenu
            get() = menu_modeling
        val menuAnimation: CMenu
            get() = menu_animation
        val menuAnimationMaterial: CMenu
            get() = menu_animation_material
        val menuScene: CMenu
            get() = menu_scene
        val menuTrack: CMenu
            get() = menu_track
        val menuParamCtrlCalcOrderSettingDialog: CDlgMenuItem
            get() = menu_paramCtrl_calcOrderSettingDialog
        val menuParamCtrlLineParamCtrlReverseDirection: CMenuItem
            get() = menu_paramCtrl_lineParamCtrlReverseDirection
        val menuParamCtrlSplitLineParamCtrl: CMenuItem
            get() = menu_paramCtrl_splitLineParamCtrl
        val menuParamCtrlConvertToLineParamCtrl: CMenuItem
            get() = menu_paramCtrl_convertToLineParamCtrl
        val menuParamCtrlDisplaySettingDialog: CDlgMenuItem
            get() = menu_paramCtrl_displaySettingDialog
        val menuItemSwitchEditMode: CMenuItem
            get() = menuItem_switch_edit_mode
        val menuFormAnimation: CMenu
            get() = menu_formAnimation
        val menuMeshEdit: CMenu
            get() = menu_meshEdit
        val menuArtPath: CMenu
            get() = menu_artPath
        val menuItemForSeparateAutoGenerate: CMenuItem
            get() = menuItem_for_separate_auto_generate
        val menuItemForSeparatePickInfo: CMenuItem
            get() = menuItem_for_separate_pick_info
        val menuItemForSeparateBind: CMenuItem
            get() = menuItem_for_separate_bind
        val menuLockDefaultForm: CCheckMenuItem
            get() = menu_lockDefaultForm
        val menuSyncParametersAcrossTabs: CCheckMenuItem
            get() = menu_syncParametersAcrossTabs
        val menuShowUserOperation: CCheckMenuItem
            get() = menu_showUserOperation
        val menuWindow: CMenu
            get() = menu_window
        val menuWorkspace: CMenu
            get() = menu_workspace
        val menuItemWorkspaceListEnd: CMenuItem
            get() = menuItem_workspaceListEnd
        val menuItemHidePalette: CMenuItem
            get() = menuItem_hidePalette
        val menuItemRestorePalette: CMenuItem
            get() = menuItem_restorePalette
        val menuHelpForAlpha: CMenu
            get() = menu_help_for_alpha
        val menuHidden: CMenu
            get() = hiddenMenu
        val menuHiddenDebug: CMenu
            get() = hiddenDebugMenu
        val menuItemFileSave: CMenuItem
            get() = menuItem_file_save
        val menuItemFileSaveAs: CMenuItem
            get() = menuItem_file_save_as
        val menuExportPictureAndAnimation: CMenu
            get() = menu_export_picture_and_animation
        val menuFileExportModelSettingFile: CMenu
            get() = menu_file_export_model_setting_file
        val menuItemResizeModelDocument: CMenuItem
            get() = menuItem_resize_model_document
        val menuItemFocusOnSelectedObjects: CMenuItem
            get() = menuItem_focus_on_selected_objects
        val menuItemDeleteDeformerAndSetParam: CMenuItem
            get() = menuItem_delete_deformer_and_set_param
        val menuItemCopyShape: CMenuItem
            get() = menuItem_copy_shape
        val menuItemPasteShape: CMenuItem
            get() = menuItem_paste_shape
        val menuItemBlendShape: CMenuItem
            get() = menuItem_blend_shape
        val menuItemOpenPasteBlendSettingDialog: CMenuItem
            get() = menuItem_open_paste_blend_setting_dialog
        val menuItemDisplayMultiPasteShapeDialog: CCheckMenuItem
            get() = menuItem_display_multi_paste_shape_dialog
        val menuItemSolo: CMenuItem
            get() = menuItem_solo
        val menuItemScreenShotToArtmesh: CMenuItem
            get() = menuItem_screen_shot_to_artmesh
        val menuItemValidateDeformerDialog: CMenuItem
            get() = menuItem_validateDeformerDialog
        val menuCsvImportExportModelIds: CMenu
            get() = menu_csv_import_export_model_ids
        val menuCsvImportExportModelIdsParameter: CMenu
            get() = menu_csv_import_export_model_ids_parameter
        val menuCsvExportModelIds: CMenuItem
            get() = menu_csv_export_model_ids
        val menuCsvImportModelIds: CMenuItem
            get() = menu_csv_import_model_ids
        val menuCsvExportModelIdsParameter: CMenuItem
            get() = menu_csv_export_model_ids_parameter
        val menuCsvImportModelIdsParameter: CMenuItem
            get() = menu_csv_import_model_ids_parameter
        val menuCsvModelInfo: CMenuItem
            get() = menu_csv_model_info
        val menuCsvExportModelInfo: CMenuItem
            get() = menu_csv_export_model_info
        val menuCsvImportModelInfo: CMenuItem
            get() = menu_csv_import_model_info
        val menuItemRegisterLicense: CMenuItem
            get() = menuItem_register_license

        // View controller holding the menu items and toggle buttons injected from the
        // layout, with accessors that return each of them.
        fun getMenuItemRevokeLicense(): CMenuItem {
            return menuItem_revoke_license
        }

        fun getMenuItemUpdateOnlineLicense(): CMenuItem {
            return menuItem_update_online_license
        }

        fun getToggleEditLevel1(): CIconToggleButton {
            return toggle_editLevel_1
        }

        fun getToggleEditLevel2(): CIconToggleButton {
            return toggle_editLevel_2
        }

        fun getToggleEditLevel3(): CIconToggleButton {
            return toggle_editLevel_3
        }

        fun getMenuItemExportModelAsPng(): CMenuItem {
            return menuItem_export_model_as_png
        }

        fun getMenuItemExportSceneAsAnimatedGif(): CMenuItem {
            return menuItem_export_scene_as_animated_gif
        }

        fun getMenuItemExportSceneAsPng(): CMenuItem {
            return menuItem_export_scene_as_png
        }

        fun getMenuItemExportModelAsPsd(): CMenuItem {
            return menuItem_export_model_as_psd
        }

        fun getMenuItemExportSceneAsVideo(): CMenuItem {
            return menuItem_export_scene_as_video
        }

        fun getMenuItemExportEmbeddedModel(): CMenuItem {
            return menuItem_export_embedded_model
        }

        fun getMenuItemExportMotion(): CMenuItem {
            return menuItem_export_motion
        }

        fun getMenuItemExportPhysicsSetting(): CMenuItem {
            return menuItem_export_physics_setting
        }

        fun getMenuItemExportAsTemplate(): CMenuItem {
            return menuItem_export_as_template
        }

        fun getMenuItemShowViewer(): CMenuItem {
            return menuItem_show_viewer
        }

        fun getMenuFileCollection(): CMenuItem {
            return menu_file_collection
        }

        fun getMenuItemHideSelectedState(): CCheckMenuItem {
            return menuItem_hide_Selected_State
        }

        fun getMenuItemShowModelByRawImage(): CCheckMenuItem {
            return menuItem_show_model_by_raw_image
        }

        fun getMenuItemShowModelByTextureAtlas(): CCheckMenuItem {
            return menuItem_show_model_by_texture_atlas
        }

        fun getMenuItemReloadModel(): CMenuItem {
            return menuItem_reload_model
        }

        fun getMenuItemReplaceModel(): CDlgMenuItem {
            return menuItem_replace_model
        }

        fun getMenuItemReplaceModelResource(): CDlgMenuItem {
            return menuItem_replace_model_resource
        }

        fun getMenuItemAddScene(): CMenuItem {
            return menuItem_add_scene
        }

        fun getMenuItemImportSceneFromAnimation(): CDlgMenuItem {
            return menuItem_import_scene_from_animation
        }

        fun getMenuItemCreateSceneFromSounds(): CDlgMenuItem {
            return menuItem_create_scene_from_sounds
        }

        fun getMenuItemSwitchLoopEditingSupport(): CMenuItem {
            return menuItem_switch_loop_editing_support
        }

        fun getMenuItemParamControllerPreviewBake(): CMenuItem {
            return menuItem_param_controller_preview_bake
        }

        fun getMenuItemBakePhysics(): CDlgMenuItem {
            return menuItem_bake_physics
        }

        fun getMenuItemBakeMotionSync(): CDlgMenuItem {
            return menuItem_bake_motion_sync
        }

        fun getMenuItemLipsync(): CDlgMenuItem {
            return menuItem_lipsync
        }

        fun getMenuItemSetStartTrack(): CMenuItem {
            return menuItem_set_start_track
        }

        fun getMenuItemSetEndTrack(): CMenuItem {
            return menuItem_set_end_track
        }

        fun getMenuItemMoveTrackIndicator(): CMenuItem {
            return menuItem_move_track_indicator
        }

        fun getMenuItemMoveStart(): CMenuItem {
            return menuItem_move_start
        }

        fun getMenuItemMoveEnd(): CMenuItem {
            return menuItem_move_end
        }

        fun getMenuItemMoveStartWorkspace(): CMenuItem {
            return menuItem_move_start_workspace
        }

        fun getMenuItemMoveEndWorkspace(): CMenuItem {
            return menuItem_move_end_workspace
        }

        fun getMenuItemPrevFrame(): CMenuItem {
            return menuItem_prev_frame
        }

        fun getMenuItemNextFrame(): CMenuItem {
            return menuItem_next_frame
        }

        fun getMenuItemPrevKeyframe(): CMenuItem {
            return menuItem_prev_keyframe
        }

        fun getMenuItemNextKeyframe(): CMenuItem {
            return menuItem_next_keyframe
        }

        fun getMenuItemPrevTrackKeyframe(): CMenuItem {
            return menuItem_prev_track_keyframe
        }

        fun getMenuItemNextTrackKeyframe(): CMenuItem {
            return menuItem_next_track_keyframe
        }

        fun getMenuItemPrevTimelineMarker(): CMenuItem {
            return menuItem_prev_timeline_marker
        }

        fun getMenuItemNextTimelineMarker(): CMenuItem {
            return menuItem_next_timeline_marker
        }

        fun getMenuItemPrevOnionskinMarker(): CMenuItem {
            return menuItem_prev_onionskin_marker
        }

        fun getMenuItemNextOnionskinMarker(): CMenuItem {
            return menuItem_next_onionskin_marker
        }

        fun getMenuItemSetStartWorkspace(): CMenuItem {
            return menuItem_set_start_workspace
        }

        fun getMenuItemSetEndWorkspace(): CMenuItem {
            return menuItem_set_end_workspace
        }

        fun getMenuItemShowFullWorkspace(): CMenuItem {
            return menuItem_show_full_workspace
        }

        fun getMenuItemShowFullScene(): CMenuItem {
            return menuItem_show_full_scene
        }

        fun getMenuItemShowDefaultZoom(): CMenuItem {
            return menuItem_show_default_zoom
        }

        fun getMenuItemFadeSetting(): CDlgMenuItem {
            return menuItem_fade_setting
        }

        /**
         * Reports the flag set by setViewCtrlFlag: true while the main window is active.
         */
        val isReductionEnabled: Boolean
            get() = this.autoLoadEnabled

        /** Sets the flag of the window's activity ([isReductionEnabled]). */
        fun setViewCtrlFlag(flag: Boolean) {
            // Goes through setEnabledFlag, which writes the private flag that isReductionEnabled
            // reads.
            setEnabledFlag(this, flag)
        }

        // The elements of the layout under the names the frame's code uses (as properties, and as
        // functions where buildFrame calls them so).

        fun mainContainer(): CSimplePane = mainContainer

        /** The pane that holds the docked palettes and the canvas. */
        fun getPane(): CSimplePane = mainContainer

        fun hideSelectedStateMenuItem(): CCheckMenuItem = menuItem_hide_Selected_State

        /**
         * Toolbars that setEditMode shows one at a time.
         */
        val modelingToolBar: CHBox
            get() = toolSet_modelingMode
        val animationToolBar: CHBox
            get() = toolSet_animatorMode

        fun toolSetAnimatorMode(): CHBox = toolSet_animatorMode

        val toolGroupRotationDeformer: CIconToggleButton
            get() = toolGroup_rotationDeformer
        val toolGroupArrow: CIconToggleButton
            get() = toolGroup_arrow
        val toolGroupBrushSelection: CIconToggleButton
            get() = toolGroup_brushSelection
        val toolGroupLasso: CIconToggleButton
            get() = toolGroup_lasso
        val toolGroupController: CIconToggleButton
            get() = toolGroup_controller
        val toolGroupDeformBrush: CIconToggleButton
            get() = toolGroup_deformBrush
        val toolGroupGlue: CIconToggleButton
            get() = toolGroup_glue
        val toolGroupArtPath: CIconToggleButton
            get() = toolGroup_artPath
        val toolGroupParamCtrl: CIconToggleButton
            get() = toolGroup_paramCtrl
        val toolGroupArrowAnimator: CIconToggleButton
            get() = toolGroup_arrow_animator
        val toolGroupMeshEdit: CIconToggleButton
            get() = toolGroup_meshEdit

        /**
         * Function forms of the tool group properties, used by buildFrame when binding the buttons
         * and setting their tooltips.
         */
        fun toolGroupRotationDeformer(): CIconToggleButton = toolGroup_rotationDeformer
        fun toolGroupArrow(): CIconToggleButton = toolGroup_arrow
        fun toolGroupBrushSelection(): CIconToggleButton = toolGroup_brushSelection
        fun toolGroupLasso(): CIconToggleButton = toolGroup_lasso
        fun toolGroupController(): CIconToggleButton = toolGroup_controller
        fun toolGroupDeformBrush(): CIconToggleButton = toolGroup_deformBrush
        fun toolGroupGlue(): CIconToggleButton = toolGroup_glue
        fun toolGroupArtPath(): CIconToggleButton = toolGroup_artPath
        fun toolGroupParamCtrl(): CIconToggleButton = toolGroup_paramCtrl
        fun toolGroupArrowAnimator(): CIconToggleButton = toolGroup_arrow_animator
        fun toolGroupMeshEdit(): CIconToggleButton = toolGroup_meshEdit

        val toolBtnAutoMesh: CIconButton
            get() = toolBtn_autoMesh
        val toolBtnTextureList: CIconButton
            get() = toolBtn_textureList
        val toolBtnCreateWarpDeformer: CIconButton
            get() = toolBtn_createWarpDeformer
        val toolBtnCreateRotationDeformer: CIconButton
            get() = toolBtn_createRotationDeformer

        fun autoMesh(): CIconButton = toolBtn_autoMesh
        fun textureList(): CIconButton = toolBtn_textureList
        fun openHomeDialog(): CIconButton = toolBtn_openHomeDialog
        fun openNizimaPage(): CButton = toolBtn_openNizimaPage
        fun openSurveyPage(): CButton = toolBtn_openSurveyPage
        fun nizimaSurveySeparator(): CSeparator = separator_Nizima_Survey

        /** The place of the target version selector (a modeling view's, or the placeholder). */
        val toolPanelSdkVersion: CSimplePane
            get() = toolPanel_sdkVersion

        fun targetVersionContainer(): CSimplePane = toolPanel_sdkVersion

        /** The target version pane shown while the current view is not a modeling view. */
        val secondPane: CSimplePane
            get() = placeholderPane

        fun workspaceContainer(): CSimplePane = toolPanel_changeWorkspace

        val toggleEditLevel1: CIconToggleButton
            @JvmName("toggleEditLevel1Value") get() = toggle_editLevel_1
        val toggleEditLevel2: CIconToggleButton
            @JvmName("toggleEditLevel2Value") get() = toggle_editLevel_2
        val toggleEditLevel3: CIconToggleButton
            @JvmName("toggleEditLevel3Value") get() = toggle_editLevel_3

        fun toggleEditLevel1(): CIconToggleButton = toggle_editLevel_1
        fun toggleEditLevel2(): CIconToggleButton = toggle_editLevel_2
        fun toggleEditLevel3(): CIconToggleButton = toggle_editLevel_3

        val menuItemCheckBtnEditLevel1: CCheckMenuItem
            get() = menuItem_checkBtnEditLevel1
        val menuItemCheckBtnEditLevel2: CCheckMenuItem
            get() = menuItem_checkBtnEditLevel2
        val menuItemCheckBtnEditLevel3: CCheckMenuItem
            get() = menuItem_checkBtnEditLevel3
        val menuItemFaCheckBtnEditLevel1: CCheckMenuItem
            get() = menuItem_fa_checkBtnEditLevel1
        val menuItemFaCheckBtnEditLevel2: CCheckMenuItem
            get() = menuItem_fa_checkBtnEditLevel2
        val menuItemFaCheckBtnEditLevel3: CCheckMenuItem
            get() = menuItem_fa_checkBtnEditLevel3

        fun menuDeveloper(): CMenu = menu_developer
        fun menuUndo(): CMenuItem = menuItem_undo
        fun menuRedo(): CMenuItem = menuItem_redo
        fun menuRepeat(): CMenuItem = menuItem_repeat
        fun menuShowUserOperation(): CCheckMenuItem = menu_showUserOperation
        fun menuLockDefaultForm(): CCheckMenuItem = menu_lockDefaultForm
        fun menuHelpForAlpha(): CMenu = menu_help_for_alpha
        fun menuFileRecentFiles(): CMenu = menu_file_recent_fileHistory

        val menuItemFileRecentFile: CMenuItem
            get() = menuItem_file_recent_file

        /** The copy shape item (enabled only while a shape can be copied). */
        fun menuItemCopyShapeDummy(): CMenuItem = menuItem_copy_shape

        val menuDisplayGrid: CCheckMenuItem
            get() = menu_display_grid
        val menuShowArtMeshPoint: CCheckMenuItem
            get() = menu_show_art_mesh_point
        val menuShowChildUnderWarpDeformerCtrlMode: CCheckMenuItem
            get() = menu_show_child_under_warp_deformer_ctrl_mode

        fun menuDisplayGrid(): CCheckMenuItem = menu_display_grid
        fun menuDisplayGuideModeling(): CCheckMenuItem = menu_display_guide_modeling
        fun menuDisplayGuide(): CCheckMenuItem = menu_display_guide
        fun menuHighLightOutsideOfParentDeformer(): CCheckMenuItem = menu_display_highLight_outside_of_parent_deformer
        fun menuHighLightDeformerChild(): CCheckMenuItem = menu_display_highLight_deformer_child
        fun menuShowConflictPolygon(): CCheckMenuItem = menu_isHighlightConflictPolygon
        fun menuShowChildDeformerUnderCtrlMode(): CCheckMenuItem = menu_show_child_under_warp_deformer_ctrl_mode
        fun menuShowArtMeshPoint(): CCheckMenuItem = menu_show_art_mesh_point
        fun modelImageModeItem(): CCheckMenuItem = menuItem_show_model_by_raw_image
        fun atlasModeItem(): CCheckMenuItem = menuItem_show_model_by_texture_atlas
        fun menuShowParamCtrlTargetTracking(): CCheckMenuItem = menu_showParamCtrlTargetTracking
        fun menuEnablePlaybackCache(): CCheckMenuItem = menu_enablePlaybackCache
        fun menuShowParamCtrlMarker(): CCheckMenuItem = menu_showParamCtrlMarker
        fun menuSnapToGuideKey(): CCheckMenuItem = snapToGuide
        fun menuItemPreviewOnionskinModeler(): CCheckMenuItem = menuItem_previewOnionskin_Modeler
        fun menuItemPreviewOnionskinAnimator(): CCheckMenuItem = menuItem_previewOnionskin_Animator
        fun menuItemPreviewOnionskinFormAnimation(): CCheckMenuItem = menuItem_previewOnionskin_FormAnimation
        fun menuItemPreviewMotionpathAnimator(): CCheckMenuItem = menuItem_preview_motionpath_animator
        fun menuItemIsShowPopupHoveringObject(): CCheckMenuItem = menuItem_isShowPopupHoveringObject
        fun menuItemDisplayMultiPasteShapeDialog(): CCheckMenuItem = menuItem_display_multi_paste_shape_dialog
        fun menuShowMesh4Viewer(): CCheckMenuItem = menuItem_showMesh4Viewer
        fun menuShowMesh4Ghost(): CCheckMenuItem = menuItem_showMesh4Ghost
        fun menuPreviewReductionRatio1(): CCheckMenuItem = menuItem_previewReductionRatio_1
        fun menuPreviewReductionRatio2(): CCheckMenuItem = menuItem_previewReductionRatio_2
        fun menuPreviewReductionRatio4(): CCheckMenuItem = menuItem_previewReductionRatio_4
        fun menuPreviewReductionRatio8(): CCheckMenuItem = menuItem_previewReductionRatio_8
        fun menuItemHideParameterBookmarkLabel(): CCheckMenuItem = menuItem_hideParameterBookmarkLabel

        /**
         * Same reason as the edit level toggles: each of these getters would otherwise share its
         * JVM name with one of the explicit get functions above.
         */
        val menuItemRevokeLicense: CMenuItem
            @JvmName("menuItemRevokeLicenseValue") get() = menuItem_revoke_license
        val menuItemUpdateOnlineLicense: CMenuItem
            @JvmName("menuItemUpdateOnlineLicenseValue") get() = menuItem_update_online_license
        /**
         * Renamed like those above, since getMenuFileCollection is already defined as a function.
         */
        val menuFileCollection: CMenuItem
            @JvmName("menuFileCollectionValue") get() = menu_file_collection
        val menuItemExportAsTemplate: CMenuItem
            @JvmName("menuItemExportAsTemplateValue") get() = menuItem_export_as_template
        val menuItemShowModelByRawImage: CCheckMenuItem
            @JvmName("menuItemShowModelByRawImageValue") get() = menuItem_show_model_by_raw_image
        val menuItemShowModelByTextureAtlas: CCheckMenuItem
            @JvmName("menuItemShowModelByTextureAtlasValue") get() = menuItem_show_model_by_texture_atlas

        /** ステータスバーの文字 (left end of the bottom of the window). */
        fun getStatusLabel(): CLabel = labelBottomLeft

        fun getHideBookmarkLabelMenuItem(): CCheckMenuItem = menuItem_hideParameterBookmarkLabel

        /** The check of the hide-bookmark-label item follows the setting. */
        fun updateHideParameterBookmarkLabel() {
            // Brings the hide-bookmark-label check in line through a new
            // BookmarkLabelMenuItemRefresher; buildFrame calls this whenever the item's repaint
            // callback fires.
            BookmarkLabelMenuItemRefresher(this).invoke(menuItem_hideParameterBookmarkLabel)
        }

        /** 最近使ったファイル: opens the file used last. */
        @CX
        fun openRecentFile() {
            // Does nothing until updateFileRecentFileList has found a newest entry; otherwise the
            // path is opened through the application controller, whether or not the file still
            // exists.
            val path = recentFilePath ?: return
            appCtrl.command_open(File(path))
        }

        /**
         * A show-mesh item: one of its group is checked, as the saved onion skin setting is; choosing
         * one draws the mesh on the ghosts (showMesh4Ghost) or on the current pose, and the canvas again.
         */
        private fun setupShowMeshMenuItem(viewCtrl: CEMainFrameViewCtrl, item: CCheckMenuItem) {
            // Both items go into the one onionskin group; the item is compared by identity to
            // decide whether it stands for the ghosts.
            addToViewGroup(viewCtrl, item)
            val onGhost = item === viewCtrl.menuItem_showMesh4Ghost
            // Checked when the saved setting matches: with showMeshOnGhost true, the ghost item is
            // checked and the viewer item is not.
            item.setSelected(AppSetting.tool.onionskinSetting.showMeshOnGhost.get() == onGhost)
            item.addOnAction {
                AppSetting.tool.onionskinSetting.showMeshOnGhost.set(onGhost)
                completePack.repaintCanvas()
            }
        }

        /**
         * A preview reduction item (1, 2, 4 or 8): one of the four is checked; choosing one sets the
         * reduction of the textures of the current model.
         */
        private fun setupPreviewReductionMenuItem(viewCtrl: CEMainFrameViewCtrl, item: CCheckMenuItem) {
            // The ratio is found by comparing the item with the three larger ratio items; any
            // other item, here the ratio 1 item, gets 1.
            addToPaletteGroup(viewCtrl, item)
            val ratio = when (item) {
                viewCtrl.menuItem_previewReductionRatio_2 -> 2
                viewCtrl.menuItem_previewReductionRatio_4 -> 4
                viewCtrl.menuItem_previewReductionRatio_8 -> 8
                else -> 1
            }
            item.addOnAction { ModelingActions.setPreviewReductionRatio(appCtrl, count = ratio) }
        }

        /**
         * Custom workspaces come first, then a separator entry only when there is at least one
         * custom workspace, then the presets.
         */
        private fun rebuildWorkspaceList() {
            val arrayList = ArrayList<CPMLayoutWorkspace>()
            val customs1 = dockManager.getCustomWorkspaces()
            arrayList.addAll(customs1)
            if (customs1.isNotEmpty()) {
                // Divider entry between the custom and the preset workspaces
                arrayList.add(CPMLayoutWorkspace(CWorkspaceId.separator(), dockManager.getPaletteManager()))
            }
            arrayList.addAll(dockManager.getPresetWorkspaces())
            val defaultComboBoxModel =
                DefaultComboBoxModel(arrayList.toTypedArray<CPMLayoutWorkspace>())
            // The previous selection is kept by id: the new entry with the same id is selected,
            // and if that workspace is gone, find returns null and nothing is selected.
            val selectedItem = this.workspaceComboBox.getSelectedItem()
            val cPMLayoutWorkspace = selectedItem as? CPMLayoutWorkspace
            defaultComboBoxModel.setSelectedItem(
                arrayList.find { it ->
                    it.id == (cPMLayoutWorkspace?.id)
                },
            )
            // The new model replaces the old one in a single call, after its selection has been
            // set.
            this.workspaceComboBox.setModel(defaultComboBoxModel)
        }

        /**
         * Removes every item above the workspace list end marker and rebuilds the list there.
         * Example: two custom and three preset workspaces go to positions 0 and 1, a separator to
         * 2 and the presets to 3 to 5, with the marker and the rest of the menu after them.
         */
        private fun rebuildWorkspaceMenu() {
            val menuComponents = menuWorkspace.jMenu.menuComponents
            val menuComponentIndex =
                menuComponents.indexOf(
                    menuItemWorkspaceListEnd.jMenuItem,
                )
            // If the marker is missing, indexOf gives -1 and the range is empty, so nothing is
            // removed.
            for (i2 in 0..<menuComponentIndex) {
                menuWorkspace.jMenu.remove(0)
            }

            // A new group each time, so items removed from the menu are not left in the group that
            // selectCurrentWorkspaceItem searches.
            this.buttonGroup = CButtonGroup()

            var i = 0
            for (cPMLayoutWorkspace in dockManager.getCustomWorkspaces()) {
                addWorkspaceMenuItem(this, this@CEMainFrameCtrl, cPMLayoutWorkspace, i++)
            }
            // The separator is inserted only when at least one custom workspace was added, at the
            // position right after them.
            if (i > 0) {
                val i1 = i + 1
                menuWorkspace.jMenu.add(JPopupMenu.Separator(), i)
                i = i1
            }

            for (cPMLayoutWorkspace in dockManager.getPresetWorkspaces()) {
                addWorkspaceMenuItem(this, this@CEMainFrameCtrl, cPMLayoutWorkspace, i++)
            }
        }

        /**
         * The selection comes last, after the list and the menu have been rebuilt, because it
         * searches the new combo box model and the new button group.
         */
        fun refreshWorkspaceUi() {
            rebuildWorkspaceList()

            rebuildWorkspaceMenu()

            selectCurrentWorkspaceItem()
        }

        /** [doc] が今の文書のとき、その編集の後でパレットとキャンバスを描き直す */
        fun refresh(doc: IDocument) {
            // Compared by identity: only an edit of the document that is current refreshes the
            // views.
            if (completePack.currentDoc === doc) completePack.refreshViews()
        }

        /**
         * Does nothing when there is no current workspace.
         */
        fun selectCurrentWorkspaceItem() {
            val currentWorkspace = dockManager.getPaletteManager().getCurrentWorkspace() ?: return
            this.workspaceComboBox.selectedItem = currentWorkspace
            // Menu items are matched through the name set to the workspace id string in
            // addWorkspaceMenuItem; when none matches, no item is checked.
            val abstractButton = this.buttonGroup.buttons.find {
                it.name == currentWorkspace.id.idString
            }
            abstractButton?.setSelected(true)
        }

        /**
         * Returns without change for a null version, for UNSELECTED, when the current document is
         * not a modeling document or has no model source, and when the version equals the model's
         * own.
         */
        fun applyTargetVersion(version: CETargetVersion.Version? = null, shouldQueueWatch: Boolean = true) {
            val version2 =
                (version
                    ?: return)
            if (version == CETargetVersion.Version.UNSELECTED) {
                return
            }
            // The return inside run leaves applyTargetVersion itself, not only the run block.
            var modelSource = run {
                val obj = completePack.getCurrentDoc() as? CModelingDocument
                return@run obj?.modelSource ?: return
            }
            if (version == modelSource.targetVersion) return

            modelSource.targetVersion = version2
            this.targetVersionComboBox.revalidate()

            // The dialog opener is queued with UiThreads.invokeLater, so it runs after this method
            // has finished, with the new version already in the model source.
            if (shouldQueueWatch) {
                UiThreads.invokeLater(
                    ModelVersionDialogOpener(
                        this@CEMainFrameCtrl,
                        modelSource,
                    ),
                )
            }
            // The selector is set to the model's version without notifying, so this does not call
            // applyTargetVersion a second time.
            this.targetVersionComboBox.setSelectedItem(modelSource.targetVersion, false)
        }

        /**
         * The same as applyTargetVersion, but with both arguments required.
         */
        fun setTargetVersion(version: CETargetVersion.Version, shouldQueueWatch: Boolean) =
            applyTargetVersion(version, shouldQueueWatch)

        /**
         * The raw-image, atlas and preview reduction items are enabled only for a modeling
         * document and disabled for any other document or null; their checks change only for a
         * modeling document.
         */
        fun updateForDocument(document: IDocument?) {
            val z = document is CModelingDocument

            val menu = menuItemShowModelByRawImage
            val z2 = z
            menu.setEnabled(z2)
            val menuItemShowModelByTextureAtlas = menuItemShowModelByTextureAtlas
            val z3 = z
            menuItemShowModelByTextureAtlas.setEnabled(z3)

            // Maps each supported reduction ratio to its check item: 1, 2, 4 and 8.
            val setMap = mapOf(
                (1 to this.menuItem_previewReductionRatio_1),
                (2 to this.menuItem_previewReductionRatio_2),
                (4 to this.menuItem_previewReductionRatio_4),
                (8 to this.menuItem_previewReductionRatio_8),
            )
            val values = setMap.values
            for (element in values) {
                val z4 = z
                element.setEnabled(z4)
            }

            if (document is CModelingDocument) {
                // Any value other than false selects raw-image mode, and the atlas item always
                // gets the opposite check.
                val z5 = document.getModelSource().getTextureManager()
                    .isTextureInputModelImageMode() != false
                menuItemShowModelByRawImage.setSelected(z5)
                menuItemShowModelByTextureAtlas.setSelected(!z5)

                val previewReductionRatio =
                    document.getModelSource().getTextureManager().previewReductionRatio
                // A ratio outside the map, such as 3, is logged as an error and all four checks
                // keep their state.
                val abstractButton = setMap[previewReductionRatio]
                if (abstractButton == null) {
                    AppLogger.error(
                        "reductionRatio $previewReductionRatio is not supported",
                    )
                } else {
                    // Checks only the matching item: for ratio 4, the 4 item is checked and the 1,
                    // 2 and 8 items are unchecked.
                    setMap.forEach { _, checkMenuItem ->
                        checkMenuItem.setSelected(checkMenuItem == abstractButton)
                    }
                }
            }
        }

        /** 言語の切り替え: the language of the locale item whose command is [command]. */
        fun changeLanguage(command: String) {
            // Finds the language whose item carries this command; an unknown command leaves the
            // locale unchanged and returns.
            val language = checkMenuItemsByEditMode.entries.firstOrNull { it.value.actionCommand == command }?.key ?: return
            LocaleSwitcher.changeLocale(LocaleUtil.Target2.EDITOR, language)
            updateLanguageSelection()
        }

        fun updateLanguageSelection() {
            var entries = this.checkMenuItemsByEditMode.keys
            for (editModeMod in entries) {
                val cCheckMenuItem = this.checkMenuItemsByEditMode[editModeMod] ?: continue
                // Checks the item whose language code equals the current locale's language, as in
                // "ja"; if no code matches, every item ends unchecked.
                cCheckMenuItem.setSelected(editModeMod.code == AppUtil.getLocale().getLanguage())
            }
        }

        /**
         * Builds and wires the main frame; loadCX below calls it. Several steps depend on order:
         * the palettes are set up before the tool buttons, the button commands are wired before
         * the palette items are added, and the history menu field is set before the list is
         * filled.
         */
        fun buildFrame(): CFrame
        {
            // Calls the base class's loadCX; this class overrides loadCX to call buildFrame, so
            // calling it without super here would recurse.
            val frame = super.loadCX() as CFrame
            GuiUtils.registerWindow(frame.jFrame)
            // The title ends in "Undefined" until setFileName gives it a file name.
            frame.setTitle(windowTitle + "Undefined")
            frame.setMinSize(AppContext.minFrameSize())

            // Icon images are set on every platform except macOS.
            if (!ResourceUtils.isMac)
            {
                frame.getJWindow().setIconImages(windowIconImagesList)
            }
            // From now on, switching developer mode shows or hides the developer menu to match.
            DebugUtil.setOnDeveloperModeChanged { menuDeveloper().setVisible(DebugUtil.isDeveloperMode()) }
            assert(menuShowUserOperation() is CCheckMenuItem)

            // The dock wrapper receives the frame, the main container, the canvas and all palettes
            // in paletteList order.
            getDockManager().setupPalette(frame, mainContainer(), getCanvasCtrl().getCanvas(), getPaletteList())

            // Starts with the animation toolbar hidden; setEditMode switches the two toolbars
            // later.
            toolSetAnimatorMode().setVisible(false)

            // Falls back to the default color when the theme has no splitter color; the border is
            // 2 pixels at the top and bottom only.
            val splitterColor = ColorUtils.getColor("CubismCommon.CPMSplitterBackground")
                    ?: ColorUtils.getDefaultColor()
            mainContainer().getJComponent().setBorder(MatteBorder(2, 0, 2, 0, splitterColor))

            // ツールグループボタンとツールグループを結びつけます。
            bindToolGroupButton(
                    this@CEMainFrameCtrl,
                    this,
                    toolGroupRotationDeformer(), ToolGroup_RotationDeformer)
            // The arrow group is bound here to the modeling arrow button and again below to the
            // animator arrow button, so the map ends up holding the animator one.
            bindToolGroupButton(
                    this@CEMainFrameCtrl,
                    this,
                    toolGroupArrow(), ToolGroup_Arrow)
            bindToolGroupButton(
                    this@CEMainFrameCtrl,
                    this,
                    toolGroupBrushSelection(), ToolGroup_BrushSelection)
            bindToolGroupButton(
                    this@CEMainFrameCtrl,
                    this,
                    toolGroupLasso(), ToolGroup_Lasso)
            bindToolGroupButton(
                    this@CEMainFrameCtrl,
                    this,
                    toolGroupController(), ToolGroup_Controller)
            bindToolGroupButton(
                    this@CEMainFrameCtrl,
                    this,
                    toolGroupDeformBrush(), ToolGroup_DeformBrush)
            bindToolGroupButton(
                    this@CEMainFrameCtrl,
                    this,
                    toolGroupGlue(), ToolGroup_Glue)
            bindToolGroupButton(
                    this@CEMainFrameCtrl,
                    this,
                    toolGroupArtPath(), ToolGroup_ArtPath)
            // Second binding of ToolGroup_Arrow; it replaces the map entry made for the modeling
            // arrow button above.
            bindToolGroupButton(
                    this@CEMainFrameCtrl,
                    this,
                    toolGroupArrowAnimator(), ToolGroup_Arrow)
            bindToolGroupButton(
                    this@CEMainFrameCtrl,
                    this,
                    toolGroupParamCtrl(), ToolGroup_ParamCtrl)
            // Bound as a tool mode button: its action sends the tool mode command instead of
            // setting a tool group.
            bindToolModeButton(
                    this@CEMainFrameCtrl,
                    this,
                    toolGroupMeshEdit(), ToolGroup_MeshEditor)
            // ToolTipManager is shared by the whole application, so every tooltip, not only this
            // window's, stays until the mouse leaves its component.
            ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE)

            // 編集レベルボタン / edit level buttons
            val editLevelButton1 = toggleEditLevel1()
            editLevelButton1.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(editLevelButton1, Messages.getText("CUB3-0587"),
                    Messages.getText("CUB3-1026"), ActionIds.editLevel1())
            bindEditLevelButton(this, this@CEMainFrameCtrl, editLevelButton1, 1)

            val editLevelButton2 = toggleEditLevel2()
            editLevelButton2.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(editLevelButton2, Messages.getText("CUB3-0588"),
                    Messages.getText("CUB3-1027"), ActionIds.editLevel2())
            bindEditLevelButton(this, this@CEMainFrameCtrl, editLevelButton2, 2)

            val editLevelButton3 = toggleEditLevel3()
            editLevelButton3.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(editLevelButton3, Messages.getText("CUB3-0589"),
                    Messages.getText("CUB3-1028"), ActionIds.editLevel3())
            bindEditLevelButton(this, this@CEMainFrameCtrl, editLevelButton3, 3)

            // The toolbar and menus are set to the initial edit level (2) before the complete pack
            // is; with no view context yet, updateEditLevelGui changes no workspace.
            updateEditLevelGui(initialEditLevel)
            // The complete pack starts at the same level the GUI shows, so the first click on the
            // selected toggle finds the level unchanged and does nothing.
            getCompletePack().setEditLevel(initialEditLevel)

            val arrowButton = toolGroupArrow()
            arrowButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(arrowButton, Messages.getText("CUB3-0899"),
                    Messages.getText("CUB3-0507") + Messages.getText("CUB3-0508")
                            + Messages.getText("CUB3-0509"), ActionIds.ToolGroupIds.arrow())

            val lassoButton = toolGroupLasso()
            lassoButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(lassoButton, Messages.getText("CUB3-0510"),
                    Messages.getText("CUB3-0511") + Messages.getText("CUB3-1029")
                            + Messages.getText("CUB3-1030"), ActionIds.ToolGroupIds.lasso())

            val brushSelectionButton = toolGroupBrushSelection()
            brushSelectionButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(brushSelectionButton, Messages.getText("CUB3-0512"),
                    Messages.getText("CUB3-0513") + Messages.getText("CUB3-0514")
                            + Messages.getText("CUB3-1031") + Messages.getText("CUB3-1032"),
                    ActionIds.ToolGroupIds.brushSelection())

            val meshEditButton = toolGroupMeshEdit()
            meshEditButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(meshEditButton, Messages.getText("CUB3-0515"),
                    Messages.getText("CUB3-0516") + Messages.getText("CUB3-1033"), ActionIds.meshEdit())

            val autoMeshButton = autoMesh()
            autoMeshButton.getJButton().setFocusable(false)
            autoMeshButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(autoMeshButton, Messages.getText("CUB3-0347"),
                    Messages.getText("CUB3-1034") + Messages.getText("CUB3-1035"), ActionIds.autoMesh())
            // The auto mesh button opens the mesh generation dialog directly, without going
            // through actionPerformed.
            autoMeshButton.addOnAction { this@CEMainFrameCtrl.showAutoMeshDialog() }

            val textureListButton = textureList()
            textureListButton.getJButton().setFocusable(false)
            textureListButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(textureListButton, Messages.getText("CUB3-0344"),
                    Messages.getText("CUB3-1036") + "\n" + Messages.getText("CUB3-3322"), ActionIds.textureList())

            val warpDeformerButton = toolBtnCreateWarpDeformer
            warpDeformerButton.getJButton().setFocusable(false)
            warpDeformerButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(warpDeformerButton, Messages.getText("CUB3-0517"),
                    actionId = ActionIds.createWarpDeformer())
            // The warp and rotation deformer creation buttons get their actions as separate
            // handler objects bound to this view controller.
            warpDeformerButton.addOnAction(CEMainFrameCtrlCreateWarpDeformer(this))

            val rotationDeformerButton = toolBtnCreateRotationDeformer
            rotationDeformerButton.getJButton().setFocusable(false)
            rotationDeformerButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(rotationDeformerButton, Messages.getText("CUB3-0133"),
                    actionId = ActionIds.createRotationDeformer())
            rotationDeformerButton.addOnAction(CEMainFrameCtrlCreateRotationDeformer(this))

            val rotationDeformerToolButton = toolGroupRotationDeformer()
            rotationDeformerToolButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(rotationDeformerToolButton, Messages.getText("CUB3-1245"),
                    Messages.getText("CUB3-1264"), ActionIds.ToolGroupIds.rotationDeformer())

            val controllerButton = toolGroupController()
            controllerButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(controllerButton, Messages.getText("CUB3-0219"),
                    Messages.getText("CUB3-1039"), ActionIds.ToolGroupIds.controller())

            val deformBrushButton = toolGroupDeformBrush()
            deformBrushButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(deformBrushButton, Messages.getText("CUB3-2889"),
                    Messages.getText("CUB3-2891"), ActionIds.ToolGroupIds.deformBrush())

            val artPathButton = toolGroupArtPath()
            artPathButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(artPathButton, Messages.getText("CUB3-2349"),
                    Messages.getText("CUB3-2350"), ActionIds.ToolGroupIds.artPath())

            val glueButton = toolGroupGlue()
            glueButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(glueButton, Messages.getText("CUB3-0523"),
                    Messages.getText("CUB3-0522"), ActionIds.ToolGroupIds.glue())

            val arrowAnimatorButton = toolGroupArrowAnimator()
            arrowAnimatorButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(arrowAnimatorButton, Messages.getText("CUB3-0506"),
                    actionId = ActionIds.ToolGroupIds.arrow())

            val paramCtrlButton = toolGroupParamCtrl()
            paramCtrlButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(paramCtrlButton, Messages.getText("CUB3-4134"),
                    actionId = ActionIds.ToolGroupIds.paramCtrl())

            val homeDialogButton = openHomeDialog()
            homeDialogButton.getJButton().setFocusable(false)
            homeDialogButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(homeDialogButton, Messages.getText("CUB3-3728"),
                    Messages.getText("CUB3-3941"), ActionIds.homeDialog())
            homeDialogButton.addOnAction { this@CEMainFrameCtrl.showHomeDialog() }

            // The first link button is drawn flat: no focus, no border, no filled area and no
            // margin.
            val nizimaButton = openNizimaPage()
            nizimaButton.getJButton().setFocusable(false)
            nizimaButton.getJButton().setFocusPainted(false)
            nizimaButton.getJButton().setBorderPainted(false)
            nizimaButton.getJButton().setContentAreaFilled(false)
            nizimaButton.getJButton().setMargin(Insets(0, 0, 0, 0))
            nizimaButton.setEnabled(true)
            // Visible only when ResourceUtils.isNizimaEnabled() is true; its action opens the page
            // through ResourceUtils.
            nizimaButton.setVisible(ResourceUtils.isNizimaEnabled())
            nizimaButton.setBorder(null)
            getCompletePack().setupToolTipTextCButton(nizimaButton, Messages.getText("CUB3-2521"),
                    Messages.getText("CUB3-2522"))
            nizimaButton.addOnAction { ResourceUtils.openNizimaPage() }

            // The separator is visible only when both link buttons are, since it uses the
            // conditions of both.
            nizimaSurveySeparator().setVisible(ResourceUtils.isNizimaEnabled() && ResourceUtils.isFeatureEnabled)

            val surveyButton = openSurveyPage()
            surveyButton.getJButton().setFocusable(false)
            surveyButton.getJButton().setFocusPainted(false)
            surveyButton.getJButton().setBorderPainted(false)
            surveyButton.getJButton().setContentAreaFilled(false)
            surveyButton.getJButton().setMargin(Insets(0, 0, 0, 0))
            surveyButton.setEnabled(true)
            surveyButton.setVisible(ResourceUtils.isFeatureEnabled)
            surveyButton.setBorder(null)
            surveyButton.setIcon(surveyIcon)
            surveyButton.getJButton().setPressedIcon(surveyIconPressed.getJIcon())
            // The pressed image also stands for the selected state; the disabled,
            // disabled-selected and rollover-selected states use the default image.
            surveyButton.setSelectedIcon(surveyIconPressed)
            surveyButton.setRolloverIcon(surveyIconRollover)
            surveyButton.setDisabledIcon(surveyIcon)
            surveyButton.setDisabledSelectedIcon(surveyIcon)
            surveyButton.getJButton().setRolloverSelectedIcon(surveyIcon.getJIcon())
            surveyButton.addOnAction { ResourceUtils.openSurveyPage() }

            // メニュー項目のモデルを差し替え、元のアクションコマンドを引き継ぎます。
            val copyShapeDummyItem = menuItemCopyShapeDummy()
            // The command is read before the model is replaced, because a Swing button keeps its
            // action command in its model.
            val copyShapeDummyCommand = copyShapeDummyItem.actionCommand
            // The new model is enabled only while the base state is enabled and the complete pack
            // can copy a shape, checked each time Swing asks.
            copyShapeDummyItem.jAbstractButton.model = object : JToggleButton.ToggleButtonModel()
            {
                override fun isEnabled(): Boolean = super.isEnabled() && getCompletePack().canCopyShape()
            }
            // The saved command is put on the new model, so the command wiring below still finds
            // it.
            if (copyShapeDummyCommand != null)
            {
                copyShapeDummyItem.actionCommand = copyShapeDummyCommand
            }

            val lockDefaultFormItem = menuLockDefaultForm()
            val lockDefaultFormCommand = lockDefaultFormItem.actionCommand
            // The check follows the current document's default keyform lock. The old action
            // command is carried over as above.
            lockDefaultFormItem.jAbstractButton.model = CEMainFrameCtrlDefaultKeyformLock(this@CEMainFrameCtrl)
            // Same step for the lock item: its new model comes from
            // CEMainFrameCtrlDefaultKeyformLock, and the old command is restored onto it.
            if (lockDefaultFormCommand != null)
            {
                lockDefaultFormItem.actionCommand = lockDefaultFormCommand
            }

            // The toolbar starts with the placeholder version pane; viewContextChanged swaps in
            // the real selector for modeling views.
            targetVersionContainer().add(placeholderPane)

            val workspacePane = workspaceContainer()
            val workspaceIconLabel = JLabel()
            workspaceIconLabel.setOpaque(false)
            workspaceIconLabel.setIcon(icon.getJIcon())
            workspacePane.getJComponent().add(workspaceIconLabel)
            workspacePane.getJComponent().add(workspaceComboBox)
            val workspaceComponent = workspacePane.getJComponent()
            // The combo box fills the pane on all four sides; the icon label sits 4 pixels inside
            // its left edge and is centered vertically. Added first, the label is painted above
            // the combo box, and the blank icon in each row keeps names clear of it.
            val layout = SpringLayout()
            layout.putConstraint("West", workspaceComboBox, 0, "West", workspacePane.getJComponent())
            layout.putConstraint("East", workspaceComboBox, 0, "East", workspacePane.getJComponent())
            layout.putConstraint("North", workspaceComboBox, 0, "North", workspacePane.getJComponent())
            layout.putConstraint("South", workspaceComboBox, 0, "South", workspacePane.getJComponent())
            layout.putConstraint("West", workspaceIconLabel, 4, "West", workspaceComboBox)
            layout.putConstraint("VerticalCenter", workspaceIconLabel, 0, "VerticalCenter", workspaceComboBox)
            workspaceComponent.setLayout(layout)

            // Undo, redo and repeat follow the current document after each edit and each change of
            // its edit mode or of the view (and after each command, CEAppCtrl.actionPerformed).
            updateEditMenu()
            // Undo, Redo and Repeat are refreshed at the end of each setEditMode call.
            currentEditModeChangedListeners.add { updateEditMenu() }
            // The undo manager's change callback refreshes the menu through
            // UiThreads.invokeNowOrLater.
            CUndoManager.setChangeListener { UiThreads.invokeNowOrLater { updateEditMenu() } }
            // The developer menu stays visible in developer mode or under an in-house licence. The
            // callback set earlier toggles it later when developer mode changes.
            if (!DebugUtil.isDeveloperMode() && !InhouseLicense.isInhouse())
            {
                // Hidden when neither developer mode nor an in-house licence applies.
                menuDeveloper().setVisible(false)
            }

            val gridItem = menuDisplayGrid()
            // The stored value is cast with as Boolean?, so a value of another type throws
            // ClassCastException; a missing value reads as unchecked.
            val gridVisible = UUConfig.getValue("view_context_setting_grid_visible") as Boolean?
            gridItem.setSelected(gridVisible ?: false)
            gridItem.addOnAction {
                UUConfig.setValue("view_context_setting_grid_visible", gridItem.isSelected())
                getCanvasCtrl().repaint()
            }

            val guideModelingItem = menuDisplayGuideModeling()
            // Checked as the guides are drawn (the modeling views show them while this is set).
            guideModelingItem.setSelected(completePack.isVisibleGuideModeling)
            guideModelingItem.addOnAction { getCanvasCtrl().repaint() }

            val guideItem = menuDisplayGuide()
            val guideKey = "cemainframectrl.MenuBar.Menu.Display.isGuideVisible"
            val guideVisible = UUConfig.getValue(guideKey) as Boolean?
            guideItem.setSelected(guideVisible ?: false)
            guideItem.addOnAction {
                UUConfig.setValue(guideKey, guideItem.isSelected())
                getCanvasCtrl().repaint()
            }

            val highLightOutsideItem = menuHighLightOutsideOfParentDeformer()
            val highLightOutsideKey = "cemainframectrl.MenuBar.Menu.Display.highLightOutsideOfParentDeformer"
            val highLightOutside = UUConfig.getValue(highLightOutsideKey) as Boolean?
            highLightOutsideItem.setSelected(highLightOutside ?: false)
            // The setting is copied into AppSetting here, before any click, so drawing follows the
            // stored choice from the start.
            AppSetting.developer.highLightOutsideOfParentDeformer = highLightOutsideItem.isSelected()
            highLightOutsideItem.addOnAction {
                UUConfig.setValue(highLightOutsideKey, highLightOutsideItem.isSelected())
                AppSetting.developer.highLightOutsideOfParentDeformer = highLightOutsideItem.isSelected()
                getCanvasCtrl().repaint()
            }

            val highLightChildItem = menuHighLightDeformerChild()
            val highLightChildKey = "cemainframectrl.MenuBar.Menu.Display.highLightDeformerChild"
            val highLightChild = UUConfig.getValue(highLightChildKey) as Boolean?
            highLightChildItem.setSelected(highLightChild ?: false)
            AppSetting.developer.highLightDeformerChild = highLightChildItem.isSelected()
            // Stored and copied like the others, but this action does not repaint; the change
            // shows at the next redraw.
            highLightChildItem.addOnAction {
                UUConfig.setValue(highLightChildKey, highLightChildItem.isSelected())
                AppSetting.developer.highLightDeformerChild = highLightChildItem.isSelected()
            }

            val conflictPolygonItem = menuShowConflictPolygon()
            conflictPolygonItem.setSelected(ConflictPolygon.Setting.isVisible())
            conflictPolygonItem.addOnAction { ConflictPolygon.Setting.setVisible(conflictPolygonItem.isSelected()) }

            val showChildItem = menuShowChildDeformerUnderCtrlMode()
            val showChildKey = "cemainframectrl.MenuBar.Menu.Display.showChildDeformerUnderCtrlMode"
            val showChild = UUConfig.getValue(showChildKey) as Boolean?
            showChildItem.setSelected(showChild ?: true)
            AppSetting.developer.showChildUnderWarpDeformerCtrlMode = showChildItem.isSelected()
            showChildItem.addOnAction {
                UUConfig.setValue(showChildKey, showChildItem.isSelected())
                AppSetting.developer.showChildUnderWarpDeformerCtrlMode = showChildItem.isSelected()
                getCanvasCtrl().repaint()
            }

            // Both art mesh selection checks take their state from DrawEntity_ArtMesh_Selection;
            // no action is attached to them here.
            artMeshSelectBox().setSelected(DrawEntity_ArtMesh_Selection.isArtMeshSelected)
            artMeshOptionBox().setSelected(DrawEntity_ArtMesh_Selection.isArtMeshOption)

            val artMeshPointItem = menuShowArtMeshPoint()
            artMeshPointItem.setSelected(AppSetting.ArtMesh.showArtMeshPoint)
            artMeshPointItem.addOnAction {
                AppSetting.ArtMesh.showArtMeshPoint = artMeshPointItem.isSelected()
                getCanvasCtrl().repaint()
            }
            // These three checks are only set from the current settings; no action is attached
            // here.
            drawArtMeshVertexIndex.setSelected(AppSetting.ArtMesh.drawVertexIndex)
            drawArtMeshVertexId.setSelected(AppSetting.ArtMesh.drawVertexId)
            menuShowUserOperation().setSelected(AppSetting.canvas.isShowUserOperation)

            val targetTrackingItem = menuShowParamCtrlTargetTracking()
            targetTrackingItem.setSelected(AppSetting.animation.isShowParamCtrlTargetTracking)
            // Each of these three items re-reads its setting whenever its repaint callback fires,
            // so changes made elsewhere show up in the check.
            targetTrackingItem.setOnRepaintCalled {
                targetTrackingItem.setSelected(AppSetting.animation.isShowParamCtrlTargetTracking)
            }

            val playbackCacheItem = menuEnablePlaybackCache()
            playbackCacheItem.setSelected(AppSetting.animation.enablePlaybackCache)
            playbackCacheItem.setOnRepaintCalled {
                playbackCacheItem.setSelected(AppSetting.animation.enablePlaybackCache)
            }

            val paramCtrlMarkerItem = menuShowParamCtrlMarker()
            paramCtrlMarkerItem.setSelected(AppSetting.animation.isShowParamCtrlMarker)
            paramCtrlMarkerItem.setOnRepaintCalled {
                paramCtrlMarkerItem.setSelected(AppSetting.animation.isShowParamCtrlMarker)
            }

            val snapToGuideItem = menuSnapToGuideKey()
            // The check starts from the stored value, and its action only repaints the canvas; the
            // value is not written back here.
            val snapToGuide = UUConfig.getValue("cemainframectrl.MenuBar.Menu.Display.menuSnapToGuideKey") as Boolean?
            snapToGuideItem.setSelected(snapToGuide ?: false)
            snapToGuideItem.addOnAction { getCanvasCtrl().repaint() }

            val onionskinModelerItem = menuItemPreviewOnionskinModeler()
            val onionskinSetting: OnionskinSetting = AppSetting.tool.onionskinSetting
            onionskinModelerItem.setSelected(onionskinSetting.previewEnabled_modeler.getValue())
            // The three onionskin preview checks follow later changes of their settings through
            // the settings' listener lists.
            onionskinSetting.previewEnabled_modeler.getListeners().add { onionskinModelerItem.setSelected(it) }

            val onionskinAnimatorItem = menuItemPreviewOnionskinAnimator()
            val animatorOnionskinSetting: OnionskinSetting = AppSetting.tool.onionskinSetting
            onionskinAnimatorItem.setSelected(animatorOnionskinSetting.previewEnabled_animator.getValue())
            animatorOnionskinSetting.previewEnabled_animator.getListeners().add { onionskinAnimatorItem.setSelected(it) }

            val onionskinFormAnimationItem = menuItemPreviewOnionskinFormAnimation()
            val formAnimationOnionskinSetting: OnionskinSetting = AppSetting.tool.onionskinSetting
            onionskinFormAnimationItem.setSelected(formAnimationOnionskinSetting.previewEnabled_formAnimation.getValue())
            formAnimationOnionskinSetting.previewEnabled_formAnimation.getListeners()
                    .add { onionskinFormAnimationItem.setSelected(it) }

            val motionPathItem = menuItemPreviewMotionpathAnimator()
            val animation: MotionPathSetting = AppSetting.tool.motionPathSetting.animation
            motionPathItem.setSelected(animation.isEnable)
            // The motion path, hover popup and multi-paste checks follow their settings through
            // the callbacks set here.
            animation.onChangedEnable = { motionPathItem.setSelected(it) }

            val hoverInfoItem = menuItemIsShowPopupHoveringObject()
            val canvas: AppSetting.CanvasSetting = AppSetting.canvas
            hoverInfoItem.setSelected(canvas.isShowPopupHoveringObject)
            canvas.onChangedEnable = { hoverInfoItem.setSelected(it) }

            val multiPasteItem = menuItemDisplayMultiPasteShapeDialog()
            val multiPasteSetting = AppSetting.MultiPasteSetting
            multiPasteItem.setSelected(multiPasteSetting.displayMultiPasteShapeDialog)
            multiPasteSetting.setMultiPasteShapeDialogListener { multiPasteItem.setSelected(it) }

            // The modeling arrow starts selected.
            toolGroupArrow().setSelected(true)
            // Both show-mesh items join one group and take their checks from the saved onionskin
            // setting.
            setupShowMeshMenuItem(this, menuShowMesh4Viewer())
            setupShowMeshMenuItem(this, menuShowMesh4Ghost())
            // All four reduction items join one group; updateForDocument sets their checks later
            // for each modeling document.
            setupPreviewReductionMenuItem(this, menuPreviewReductionRatio1())
            setupPreviewReductionMenuItem(this, menuPreviewReductionRatio2())
            setupPreviewReductionMenuItem(this, menuPreviewReductionRatio4())
            setupPreviewReductionMenuItem(this, menuPreviewReductionRatio8())

            // The frame does not close by itself. MainFrameCloseHandler decides whether and how the
            // window goes away.
            frame.setDefaultCloseOperation(CFrame.CloseOperation.DO_NOTHING_ON_CLOSE)
            // Closing is left entirely to MainFrameCloseHandler, since the frame itself does
            // nothing on close.
            frame.setOnWindowClosing(MainFrameCloseHandler(this@CEMainFrameCtrl, frame))
            // Activation, deactivation and iconifying drive the render loop and view redraws;
            // deiconifying refreshes every window.
            frame.setOnWindowActivated { onFrameActivated() }
            frame.setOnWindowDeactivated { onFrameDeactivated() }
            frame.setOnWindowIconified { this@CEMainFrameCtrl.onMainFrameIconified() }
            frame.setOnWindowDeiconified { GuiUtils.refreshAllWindows() }

            // Status texts shown through ResourceUtils are shown by this controller from now on.
            ResourceUtils.setStatusTextVisualizer { message, color, showTime -> showInfo(message, color, showTime) }
            // Status texts with a capture id go to showVerboseInfo; those without go to showInfo.
            ResourceUtils.setStatusTextVisualizerWithDetail { message, color, showTime, captureId ->
                this@CEMainFrameCtrl.showVerboseInfo(message, color, showTime, captureId)
            }
            // Drops anywhere on the frame go to a new DropHandler.
            frame.jFrame.dropTarget = DropTarget(frame.jFrame, DropHandler())

            // The frame's bounds are saved and restored under this key, with 1440 by 800 as the
            // default size.
            UUConfig.bindWindowBounds("CEMainFrameCtrl.mainFrame.bounds", frame, 1440, 800)

            // Any platform other than Windows gets the "_mac" resource; the user's own shortcut
            // file in the data directory is passed last.
            val platformSuffix = if (ResourceUtils.isWindows) "_win" else "_mac"
            getShortcutManager().loadShortcuts(
                    Core_Res.getResource(AppContext.shortcutResourceName() + ".xml"),
                    Core_Res.getResource(AppContext.shortcutResourceName() + platformSuffix + ".xml"),
                    File(ResourceUtils.getDataDir(), AppContext.shortcutFileName()))
            // メニューのアクセラレータを用意
            getShortcutManager().getAccelerators().install(frame)

            // Startup tasks and hooks run once the frame is wired, before the menus below are
            // completed.
            StartupTasks.run()
            StartupHooks.run()
            // 言語の切り替え (in the settings menu)
            checkMenuItemsByEditMode.values.forEach { menu_setting.add(it) }
            updateLanguageSelection()
            // The commands of the layout's buttons and menu items are wired before the palette
            // items are added: those switch their palette themselves, and their command (the
            // palette's shortcut) would switch it a second time.
            visitFrame({ window -> this@CEMainFrameCtrl.registerWindow(window) }, frame)
            // The palette items set their own palette visibility; since visitFrame has already
            // run, their commands are not wired to actionPerformed as well.
            populatePaletteMenu()
            // パレットを隠す / 戻す: the dock pane beside the canvas is hidden and shown again
            menuItemHidePalette.addOnAction(CEMainFrameCtrlHideDockPane(this@CEMainFrameCtrl))
            menuItemRestorePalette.addOnAction { AnimationController.setDockPaneVisible(appCtrl, true) }
            // Starts in the default workspace.
            getDockManager().changeWorkspace(CEDockWrapper.getDefaultWorkspace())

            menuHelpForAlpha().setVisible(ResourceUtils.isFeatureEnabled)
            // Adds the modeling and hidden menu items that depend on the licence and the hidden
            // menu option.
            addDeformerMenuItems()

            // The outer lateinit field must be set before updateFileRecentFileList, which clears
            // that menu first.
            this@CEMainFrameCtrl.menuFileRecentFileHistory = menuFileRecentFiles()
            // Reads the stored list, so the history menu is filled before the frame is returned.
            updateFileRecentFileList()

            // The hide-bookmark-label check is re-read from its setting whenever its repaint
            // callback fires.
            menuItemHideParameterBookmarkLabel().setOnRepaintCalled { updateHideParameterBookmarkLabel() }

            // All windows are refreshed and the application context is told that the frame exists,
            // before the frame is returned to loadCX.
            GuiUtils.refreshAllWindows()
            AppContext.onMainFrameCreated()
            return frame
        }

		// View controller that builds the main frame's menus, button groups and dialog commands.
		@CX
		fun changeWorkspace() {
			// Moves on to the next workspace through the dock wrapper.
			dockManager.changeNextWorkspace()
		}
		
		@CX
		fun createRotationDeformer() {
			// In a form animation view the dialog is not opened; the same rule guards the warp
			// deformer, object template, settings and parameter table commands below.
			if (appCtrl.currentViewContext is CEViewContext_FormAnimationView) {
				return
			}
			// An exception from showing the dialog is only printed; it does not reach the caller.
			try {
				exportDialog.show(mainFrame, completePack)
			}
			catch (e: Throwable) {
				e.printStackTrace()
			}
			
		}
		
		@CX
		fun createWarpDeformer() {
			if (appCtrl.currentViewContext is CEViewContext_FormAnimationView) {
				return
			}
			try {
				settingsDialog.show(mainFrame, completePack)
			}
			catch (e: Throwable) {
				e.printStackTrace()
			}
			
		}
		
		@CX
		fun createObjectTemplate() {
			if (appCtrl.currentViewContext is CEViewContext_FormAnimationView) {
				return
			}
			try {
				ObjectTemplateDialog.Creator.create(completePack)
			}
			catch (e: Throwable) {
				e.printStackTrace()
			}
			
		}
		
		fun showSettingsDialog() {
			if (appCtrl.currentViewContext is CEViewContext_FormAnimationView) {
				return
			}
			// Also returns while the view state gate blocks the current state.
			if (ViewStateGate.isBlocked(ViewStateGate.state())) return
			try {
				SettingsDialog.show(mainFrame, completePack)
			}
			catch (e: Throwable) {
				e.printStackTrace()
			}
			
		}
		
		fun showTargetDialog() {
			if (appCtrl.currentViewContext is CEViewContext_FormAnimationView) {
				return
			}
			// Opened without a try block, so an exception here reaches the caller.
			ParameterTableDialog.show(mainFrame, completePack)
		}
		
		/**
		 * For a frame, the content pane is walked before the menu bar; a dialog or any other
		 * window is not walked, and an assertion error is logged.
		 */
		fun visitFrame(function: (String) -> Unit, v1: CWindow?) {
			if (v1 is CFrame) {
				visitWidget(function, v1.contentPane)
				visitWidget(function, v1.menuBar)
				
				return
			}
			// Dialogs log the same assertion error as other window types; the separate branch only
			// returns earlier.
			if (v1 is CDialog) {
				DebugUtil.logAssertionError(false)
				return
			}
			DebugUtil.logAssertionError(false)
		}
		
		/**
		 * Walks widgets depth-first and gives each button that has an action command an action
		 * calling function with that command; buttons without a command and any other leaf widgets
		 * get nothing.
		 */
		fun visitWidget(function: (String) -> Unit, v1: CWidget?) {
			if (v1 == null) {
				return
			}
			val s1: CWidget? = v1
			// Menu bars, menus and button menus are walked into before the button test, so the
			// menus' own commands are not wired, only their items' commands.
			if (s1 is CMenuBar) {
				for (s2 in (s1).menus) {
					visitWidget(function, s2 as CWidget?)
				}
				
				return
			}
			if (s1 is CMenu) {
				for (s2 in (s1).items) {
					visitWidget(function, s2 as CWidget?)
				}
				
				return
			}
			if (s1 is CButtonMenu) {
				for (s2 in (s1).popupMenu.items) {
					visitWidget(function, s2 as CWidget?)
				}
				
				return
			}
			// The command is read once here and captured; changing the button's command later does
			// not change what the action sends.
			if (s1 is CAbstractButton) {
				val actionCommand = s1.actionCommand
				if (actionCommand != null) {
					s1.addOnAction { function(actionCommand) }
				}
				
				return
			}
			// Containers are tested last, so a widget that is both a button and a container counts
			// as a button and its children are not visited.
			if (s1 is CContainer) {
				for (s2 in (s1).children) {
					visitWidget(function, s2)
				}
				
				return
			}
		}
		
		/**
		 * メインフレーム上のWindowプルダウンメニューにパレットのメニューを追加する。
		 */
		fun populatePaletteMenu() {
			// One check item per palette from the palette manager; debug palettes are left out
			// unless developer mode is on.
			for (palette in dockManager.paletteManager.getPalettes) {

				// デバッグ版用のパレットであり現在の版でデバッグが動作しない場合はメニューに含めない
				if (palette.isDebugPalette && !DebugUtil.isDeveloperMode()) {
					continue
				}
				val paletteId = palette.paletteId
				val name = palette.name
				// The action command (the palette's command, its tooltip) comes from the first
				// paletteList entry with the same id. It is null when there is none.
				val resolvedTooltip: String? = paletteList.firstOrNull { it.paletteId == paletteId }?.tooltip
				// When no entry in paletteList has the palette's id, the command is null and the
				// item sends no command.
				val portableMenu = CCheckMenuItem(name)
				portableMenu.actionCommand = resolvedTooltip
				// The item shows or hides its palette according to its own checked state after the
				// click.
				portableMenu.addOnAction { dockManager.setPaletteVisible(paletteId, portableMenu.isSelected) }
				// Registered by id so the dock wrapper can update the checks later.
				paletteMenuMap.put(palette.paletteId, portableMenu)
				menuWindow.add(portableMenu)
			}
			// Brings all the new checks in line with the palettes' current visibility.
			dockManager.updateWindowMenuItem()
		}
		
		/**
		 * Adds menu items depending on the licence and the hidden menu option; both send their
		 * commands through the complete pack.
		 */
		private fun addDeformerMenuItems() {
			val ctrl1 = this@CEMainFrameCtrl
			// The modeling menu item is added only under an in-house licence.
			if (InhouseLicense.isInhouseLicensed) {
				menuModeling.add(createMenuItem(ctrl1, Messages.translate("CUB3-1824"), ActionIds.modelingMenuCommand))
			}
			// The hidden menu item is added under an in-house licence or when the hidden menu
			// option is not empty.
			if (InhouseLicense.isInhouseLicensed || AppEnvironment.hiddenMenuOption.isNotEmpty()) {
				hiddenMenu.add(
					createMenuItem(ctrl1, Messages.translate("CUB3-1228"), ActionIds.hiddenMenuCommand)
				)
			}
		}
		
		private fun invokeBinary(function: (Any?, Any?) -> Any?, o1: Any?, o2: Any?) {
			function(o1, o2)
		}
		
		/**
		 * ワークスペースメニュー項目の追加
		 * @param workspace ワークスペース
		 * @param i1 メニュー内の挿入位置
		 */
		private fun addWorkspaceMenuItem(
			viewCtrl: CEMainFrameViewCtrl,
			mainCtrl: CEMainFrameCtrl,
			workspace: CPMLayoutWorkspace,
			i1: Int
		) {
			// Choosing the item changes to its workspace through the dock wrapper.
			val item = CCheckMenuItem(workspace.name, { mainCtrl.dockManager.changeWorkspace(workspace.id) })
			// The name holds the workspace id, which selectCurrentWorkspaceItem matches.
			item.setName(workspace.id.idString)
			viewCtrl.menuWorkspace.getJMenu().add(item.getJCheckMenuItem(), i1)
			// All workspace items share the current button group, so one of them is checked at a
			// time.
			viewCtrl.buttonGroup.add(item)			
		}
		
		/**
		 * Bind a tool group button for specific tool group (not mode).
		 */
		private fun bindToolGroupButton(
			mainCtrl: CEMainFrameCtrl, viewCtrl: CEMainFrameViewCtrl,
			button: CAbstractButton, group: AToolGroup
		) {
			// The group is verified before it is bound; each binding also puts the button into
			// toolGroupToButtonMap, replacing any earlier button for the same group.
			group.verify()
			mainCtrl.toolGroupToButtonMap.put(group, button)
			GuiUtils.wrapComponent(button, false)
			// All tool group buttons share one group; the button's action then sets its tool group
			// on the application controller.
			button.setButtonGroup(viewCtrl.toolButtonGroup)
			button.addOnAction({ mainCtrl.appCtrl.setToolGroup(group) })
		}

		/**
		 * Bind a tool mode button.
		 * In FormAnimationView mode, this does nothing.
		 */
		private fun bindToolModeButton(
			mainCtrl: CEMainFrameCtrl, viewCtrl: CEMainFrameViewCtrl,
			button: CAbstractButton, group: AToolGroup
		): Unit {
			// Checked only at binding time: if a form animation view is current then, the button
			// is not put into the group or the map and gets no action, and
			// updateSelectedToolGroupButton later throws for the mesh editor group.
			if (mainCtrl.appCtrl.currentViewContext is CEViewContext_FormAnimationView) {
				return
			}
			group.verify()
			mainCtrl.toolGroupToButtonMap.put(group, button)
			GuiUtils.wrapComponent(button, false)
			button.setButtonGroup(viewCtrl.toolButtonGroup)
			// Unlike the tool group buttons, this one sends the tool mode command through the
			// application controller.
			button.addOnAction({ mainCtrl.appCtrl.actionPerformed(ActionIds.toolModeCommand) })
		}
		
		private fun bindEditLevelButton(
			viewCtrl: CEMainFrameViewCtrl,
			mainCtrl: CEMainFrameCtrl,
			button: CAbstractButton,
			level: Int
		) {
			// All three edit level toggles share one group.
			button.setButtonGroup(viewCtrl.editLevelButtons)
			button.addOnAction({
				// Clicking the level already in use does nothing; another level is set and the
				// canvas repainted.
				if (mainCtrl.completePack.getEditLevel() == level) {
					return@addOnAction
				}
				mainCtrl.completePack.setEditLevel(level)
				mainCtrl.completePack.repaintCanvas()
			
			})
		}
		
		private fun addToPaletteGroup(viewCtrl: CEMainFrameViewCtrl, item: CCheckMenuItem) {
			viewCtrl.toolButtonGroup2.add(item)
		}
		
		private fun addToViewGroup(viewCtrl: CEMainFrameViewCtrl, item: CCheckMenuItem) {
			viewCtrl.onionskinButtonGroup.add(item)
		}
		
		/**
		 * The item sends its command through the complete pack; the shortcut is set only when s3
		 * is given.
		 */
		private fun createMenuItem(mainCtrl: CEMainFrameCtrl, s1: String, command: String, s3: String? = null): CMenuItem {
			val item = CMenuItem(s1)
			item.addOnAction({ mainCtrl.completePack.actionPerformed(command) })
			if (s3 != null) {
				item.shortcut = s3
			}
			return item
		}
		
		/**
		 * loadCX builds the whole frame, so the base class's loading is reached through the super
		 * call inside buildFrame.
		 */
		override fun loadCX(): Any {
			return buildFrame()
		}
		
		/**
		 * Sets the flag on the given view controller, which need not be this one.
		 */
		fun setEnabledFlag(viewCtrl: CEMainFrameViewCtrl, enabled: Boolean) {
			viewCtrl.autoLoadEnabled = enabled
		}

        @CX
        lateinit var menu_artMesh_selection: CCheckMenuItem
        @CX
        lateinit var menu_artMesh_selection_option: CCheckMenuItem

        /** The display menu's toggle for drawing the selected art meshes highlighted. */
        fun artMeshSelectBox(): CCheckMenuItem = menu_artMesh_selection

        /** The display menu's toggle for drawing the vertices and edges of the selected art meshes. */
        fun artMeshOptionBox(): CCheckMenuItem = menu_artMesh_selection_option
    }

    /**
     * State shared by every instance of the class, set up when the class is loaded, apart from the
     * two lazy icon properties.
     */
    companion object {
        /**
         * The same configuration key that the recent file methods write as a literal.
         */
        const val recentFileListUniqueKey: String = "cemainframectrl.MenuBar.Menu.File.RecentFileList"

        /**
         * The edit level that buildFrame applies at start, both to the GUI and to the complete
         * pack.
         */
        private val INITIAL_EDIT_LEVEL = 2

        /** 社内版か  */
        private val IS_IH = InhouseLicense.isInhouse()

        /**
         * デバッグバージョンの文字列を表示するか
         */
        private var showDebugVersionString = true

        /**
         * One render loop for the whole class; each tick renders through RenderHandler's instance
         * and does nothing when there is none.
         */
        internal var autoUpdateTimer = RenderLoop().apply {
            onTick = { RenderHandler.getInstance()?.render() }
        }

        /**
         * Taken from the system property DEBUG_TITLE once when the class loads; empty when the
         * property is not set. It is prefixed to every window title.
         */
        private val DEBUG_TITLE = System.getProperty("DEBUG_TITLE", "")

        /**
         * Loaded on first use, not at class load: the editor's window icon, and every size of it for
         * the window (the platform picks the best match for each place it shows one).
         */
        private val WINDOW_ICON_IMAGE: MultiResImage by lazy {
            // Built on first access through WindowIconFactory and kept for later calls.
            WindowIconFactory()
        }

        private val WINDOW_ICON_IMAGES_LIST: List<Image> by lazy {
            // Null images from the factory are removed before the list is used as the frame's icon
            // images.
            WindowIconListFactory().filterNotNull()
        }

        /**
         * アンケートのアイコンは言語ごとにリソースを変える
         */
        private val SURVEY_ICON_DEFAULT: CMultiResolutionImageIcon
        private val SURVEY_ICON_PRESSED: CMultiResolutionImageIcon
        private val SURVEY_ICON_HOVER: CMultiResolutionImageIcon

        /**
         * The survey icon paths are fixed once when the class loads, from the language set at that
         * time, so a later language change keeps the same icons.
         */
        init {
            SURVEY_ICON_DEFAULT = CMultiResolutionImageIcon()
            SURVEY_ICON_DEFAULT.setPath(localizeLanguageTagFor("image/others/Button-Survey-{LANG}_Default.png"))

            SURVEY_ICON_PRESSED = CMultiResolutionImageIcon()
            SURVEY_ICON_PRESSED.setPath(localizeLanguageTagFor("image/others/Button-Survey-{LANG}_Pressed.png"))

            SURVEY_ICON_HOVER = CMultiResolutionImageIcon()
            SURVEY_ICON_HOVER.setPath(localizeLanguageTagFor("image/others/Button-Survey-{LANG}_Hover.png"))
        }

        const val SET_LOCALE_JA = "CMD_SET_LOCALE_JA"
        const val SET_LOCALE_EN = "CMD_SET_LOCALE_EN"
        const val SET_LOCALE_KO = "CMD_SET_LOCALE_KO"
        const val SET_LOCALE_ZH = "CMD_SET_LOCALE_ZH"
      
      /**
       * Japanese maps to "ja", Chinese to "zh" and every other language to "en"; for example,
       * under Korean the path becomes "image/others/Button-Survey-en_Default.png".
       */
      private fun localizeLanguageTagFor(txt:String):String{
          val lang = ResourceUtils.getLanguage()
          // Every "{LANG}" in the text is replaced, not only the first one.
          val tag = when(lang) {
              ResourceUtils.Language.JA -> "ja"
              ResourceUtils.Language.ZH -> "zh"
              else -> "en"
          }
    
          return txt.replace("{LANG}",tag)
      }
      
      val windowTitle: String
        /**
         * ウインドウタイトルを返します。
         *
         * @return ウインドウタイトル
         */
        get() {
          // Built on each read from the debug prefix, application name, version, optional debug
          // suffix, the in-house and debug marks (both only when showDebugVersionString is set),
          // the licence name and a trailing "  - ", to which setFileName appends the file name.
          return DEBUG_TITLE + AppContext.getAppName() + " " + AppContext.getVersion() +
                  (if (showDebugVersionString) AppContext.getDebugSuffix() else "") +
                  (if (IS_IH && showDebugVersionString) Messages.identity("   ## 社内版 ##  ") else "  ") +
                  (if (DebugUtil.isDebug() && showDebugVersionString) "   ## DEBUG ##  " else "  ") +
                  LicenseManager.getLicenseName() + "  - "
        }
      
      /**
       * The view's grid is flipped and the grid check item in the main window's menu is set to
       * match.
       */
      fun toggleGridVisible(viewContext: CEViewContext_ModelingView) {
        val display = !viewContext.isGridVisible()
        viewContext.setGridVisible(display)
        
        val ctrl = viewContext.completePack.getMainFrameCtrl().viewCtrl
        // Only the check is set here; the grid setting saved in the configuration is written only
        // by the menu item's own action.
        ctrl.menuDisplayGrid.isSelected = display
      }
      
      /**
       * Flips the art mesh point setting, sets the matching check and repaints; unlike the menu
       * item's own action, this repaints through the complete pack.
       */
      fun toggleArtMeshPoints(appCtrl: CEAppCtrl) {
        val display = !AppSetting.ArtMesh.showArtMeshPoint
        AppSetting.ArtMesh.showArtMeshPoint = display
        // 選択状態を変更
        val ctrl = appCtrl.getMainFrameCtrl().viewCtrl
        ctrl.menuShowArtMeshPoint.isSelected = display
        
        // 再描画
        appCtrl.completePack.repaintCanvas()
      }
      
      /**
       * Warpデフォーマ・回転デフォーマ変形コントロールモード時に、 子デフォーマ点を表示するかどうかを切り替えます。
       */
      fun toggleChildDeformerUnderCtrlMode(appCtrl: CEAppCtrl) {
        // The same key that buildFrame reads for this check, so the flipped value is the one the
        // menu starts with next time.
        val key = "cemainframectrl.MenuBar.Menu.Display.showChildDeformerUnderCtrlMode"
        val display = !AppSetting.developer.showChildUnderWarpDeformerCtrlMode
        AppSetting.developer.showChildUnderWarpDeformerCtrlMode = display
        // 選択状態を変更
        val ctrl = appCtrl.getMainFrameCtrl().viewCtrl
        ctrl.menuShowChildUnderWarpDeformerCtrlMode.isSelected = display
        // 永続化
        UUConfig.set(key, display)
        
        // 再描画
        appCtrl.completePack.repaintCanvas()
      }
      
      /** The editor's window icon (also given to the windows that are not Swing ones). */
      @JvmStatic
      fun getIconImage(): MultiResImage = WINDOW_ICON_IMAGE

      /** Whether the title shows the debug version marks (switched from the developer menu). */
      @JvmStatic
      fun isNavigatorVisible(): Boolean = showDebugVersionString

      /**
       * Switches the debug marks in windowTitle; the visible title changes at the next setFileName
       * or updateTitle call.
       */
      @JvmStatic
      fun setNavigatorVisible(visible: Boolean) {
        showDebugVersionString = visible
      }

      /** The main window of the application's controller. */
      @JvmStatic
      fun getInstance(): CEMainFrameCtrl = CEAppCtrl.getInstance().mainFrameCtrl

      /**
       * Builds a new window controller for the application controller and its complete pack.
       */
      fun createMainFrameCtrl(): CEMainFrameCtrl {
        val c = CEAppCtrl.get()
        return CEMainFrameCtrl(c, c.completePack)
      }
      
      @JvmStatic
      fun launch(s: Array<String>) {
    
        // DebugUtil.autoTerminate runs first, on the calling thread, before the controller is
        // created.
        DebugUtil.autoTerminate()
        
        // The controller is created later on the UI thread through UiThreads.invokeLater, and
        // launch discards the returned controller.
        UiThreads.invokeLater {
          createMainFrameCtrl()
        }
      }
    }
}
