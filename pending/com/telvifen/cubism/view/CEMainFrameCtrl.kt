package com.telvifen.cubism.view

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.AnimationController
import com.telvifen.cubism.appCtrlImpl.ui.shortcut.ShortcutManager
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.util.InhouseLicense
import com.telvifen.cubism.util.QuitHandler
import com.telvifen.cubism.view.canvas.CanvasCtrl
import com.telvifen.cubism.view.context.CEViewContext_SceneView
import com.telvifen.cubism.view.context.RenderLoop
import com.telvifen.cubism.view.gl.SGFramework.SGWindowHost
import com.telvifen.cubism.view.palette.PaletteTab
import com.telvifen.cubism.view.palette.deformer.CEPaletteCtrl_Deformer
import com.telvifen.cubism.view.palette.inspector.CEPaletteCtrl_Inspector
import com.telvifen.cubism.view.palette.log.CEPaletteCtrl_Log
import com.telvifen.cubism.view.palette.outliner.CEPaletteCtrl_Outliner
import com.telvifen.cubism.view.palette.parameter.CEPaletteCtrl_Param
import com.telvifen.cubism.view.palette.parts.CEPaletteCtrl_Parts
import com.telvifen.cubism.view.palette.project.CEPaletteCtrl_Project
import com.telvifen.cubism.view.palette.scene.CEPaletteCtrl_Scene
import com.telvifen.cubism.view.palette.template.CEPaletteCtrl_Template
import com.telvifen.cubism.view.palette.timeline.CEPaletteCtrl_Timeline
import com.telvifen.cubism.view.palette.tool.CEPaletteCtrl_Tool
import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolGroup_Arrow
import com.telvifen.doc.IEditMode
import com.telvifen.graphics.ImageResource
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.ObjectDef
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.type.CCursor
import com.telvifen.type.CMultiResolutionImageIcon
import com.telvifen.ui.control.CAbstractButton
import com.telvifen.ui.control.ModalOverlay
import com.telvifen.ui.dock.CPaletteId
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.menu.CMenu
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.window.CFrame
import com.telvifen.util.DebugUtil
import com.telvifen.util.ResourceUtils
import com.telvifen.util.debug.ClassFileLocator
import com.telvifen.util.log.AppLogger
import java.awt.Color
import java.awt.Image
import java.util.HashMap
import java.util.LinkedList

import app.text.Messages

class CEMainFrameCtrl(appCtrl: CEAppCtrl, completePack: CECompletePack) : ICTreeAccessible {
    private val appCtrl: CEAppCtrl = appCtrl

    @ObjectDef(order = 150)
    val completePack: CECompletePack = completePack

    /**
     * メインフレームが保持している複数のシーン間での選択状態を同期するためのヘルパー.
     */
    @HideInInspector
    val selectedObjectSyncManager = SelectionSyncHelper(this.completePack)

    @HideInInspector
    val cameraScaleSyncManager = PercentHolder()

    @ObjectDef(order = 200)
    val viewCtrl = CEMainFrameViewCtrl()

    /**
     * Casts on every access, so cxRoot must always be a CFrame.
     */
    @ObjectDef(order = 250)
    val mainFrame: CFrame
        get() = viewCtrl.cxRoot as CFrame

    @ObjectDef(order = 251)
    val shortcutManager = ShortcutManager()

    @ObjectDef(order = 300)
    val dockManager = CEDockWrapper(this)

    /**
     * Each palette receives this frame before construction finishes; properties declared below it
     * are still unset when its constructor runs.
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
    val paletteCtrl_param = CEPaletteCtrl_Param(this)

    @ObjectDef(order = 650)
    val paletteCtrl_parts = CEPaletteCtrl_Parts(this)

    @ObjectDef(order = 750)
    val paletteCtrl_project = CEPaletteCtrl_Project(this)
    @ObjectDef(order = 751)
    val paletteCtrl_outliner = CEPaletteCtrl_Outliner(this)

    @ObjectDef(order = 900)
    val paletteCtrl_timeline: CEPaletteCtrl_Timeline = CEPaletteCtrl_Timeline(this, this.appCtrl)

    @ObjectDef(order = 950)
    val paletteCtrl_scene = CEPaletteCtrl_Scene(this)

    @ObjectDef(order = 951)
    val paletteCtrl_template = CEPaletteCtrl_Template(this)

    @ObjectDef(order = 1000)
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

    var paletteMenuMap: HashMap<CPaletteId, CCheckMenuItem> = HashMap()

    @ObjectDef(order = 1050)
    val viewManager = SGWindowHost(this, this.completePack)

    @ObjectDef(order = 1100)
    val canvasCtrl = CanvasCtrl(this)

    @HideInInspector
    private var currentFileName: String = ""

    /**
     * Fully transparent (alpha 0), so it swallows input without dimming the window.
     */
    val windowBlocker = ModalOverlay().apply {
        setOverlayColor(Color(0, 0, 0, 0))
    }

    init {
        if (DebugUtil.isDebugLocal()) {
            AppLogger.debug(Messages.identity("####################### Dock\u306e\u3067\u30d0\u30c3\u30b0\u8868\u793a ####################### "))
            // Exposes the dock manager under "Dock" only in local debug runs.
            this.completePack.debugData.put("Dock", this.dockManager)
        }
    }

    fun getToolGroupToButtonMap(): HashMap<AToolGroup, CAbstractButton> {
        return toolGroupToButtonMap
    }

    /**
     * Initialized after the init block and the palette properties above, so a palette constructor
     * that reaches this map through getToolGroupToButtonMap() sees null.
     */
    private val toolGroupToButtonMap: HashMap<AToolGroup, CAbstractButton> = HashMap()
    private val currentEditModeChangedListeners = ArrayList<(IEditMode) -> Unit>()

    private val SAVE_RECENT_FILE_MAX = 20

    private var menuFileRecentFileHistory = CMenu()

    private var recentFilePath: String? = null

    /**
     * Rebuilds the child list on each call, keeping paletteList order and dropping palettes that
     * are not tree-accessible.
     */
    private val treeAccess: ListTreeAccess = object : ListTreeAccess() {
        override fun getChildren(): MutableList<ICTreeAccessible> {
            return paletteList.filterIsInstance<ICTreeAccessible>().toMutableList()
        }
    }

    /**
     * メインウィンドウとフローティングパレットへの操作をブロックする
     */
    fun setWindowAndPaletteBlocked(block: Boolean, cursor: CCursor? = null) {
        (viewCtrl.cxRoot as CFrame).jFrame.setGlassPane(windowBlocker)
        // The glass pane is reinstalled on every call, so the overlay stays attached even if the
        // frame's pane was replaced.
        if (block) {
            windowBlocker.cursor = cursor?.jCursor
            windowBlocker.block()

            this.dockManager.blockFloatingPalette()
        } else {
            // A null cursor here lets the overlay inherit the frame's cursor again.
            windowBlocker.cursor = cursor?.jCursor
            windowBlocker.unblock()

            this.dockManager.unBlockFloatingPalette()
        }
    }


    fun setup() {
        val mainFrame = viewCtrl.cxRoot as CFrame

        // The menu bar must be installed before setup runs.
        DebugUtil.assertTrue {
            mainFrame.jFrame.jMenuBar != null
        }

        // On this platform the system quit request goes through the same quit path as the app.
        if (ResourceUtils.isMacFlagL()) {
            QuitHandler.installQuitHandlerFor(mainFrame) { AnimationController.requestQuit(this.appCtrl) }
        }


        outputUIScaleInfo()
    }


    fun show() {
        (viewCtrl.cxRoot as CFrame).setVisible(true)
    }


    fun actionPerformed(cmd: String,
                        options: Map<Any, Any> = HashMap(),
                        callstack: LinkedList<Any> = LinkedList<Any>()
    ) {
        // Handled commands return here; any other command, including unknown ones, goes to
        // appCtrl.
        when (cmd) {
            "CMD_DEBUG_OPEN_MAIN_FRAME" -> {
                ClassFileLocator.openDebugFrame(CEMainFrameCtrl::class.java)
                return
            }

            "DUMMY" ->
                //何もしない
                return
        }



        // Forwards the same options and callstack objects rather than new ones.
        appCtrl.actionPerformed(cmd, options, callstack)
    }

    fun setFileName(fileName: String) {
        // Stored so updateTitle can rebuild the title; before the first call the title is only
        // WINDOW_TITLE.
        mainFrame.jFrame.title = (WINDOW_TITLE + fileName)
        this.currentFileName = fileName
    }

    fun updateTitle() {
        mainFrame.jFrame.title = (WINDOW_TITLE + this.currentFileName)
    }


    fun updateSelectedToolGroupButton(toolGroup: AToolGroup) {
        // The lookup runs for every group, including Arrow, so each group must have a registered
        // button or this throws.
        val end = this.toolGroupToButtonMap.get(toolGroup)
                ?: throw IllegalStateException("Not impl : " + toolGroup)

        // Arrow picks one of two view buttons by the current view context instead of its mapped
        // button.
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


    fun setArtPathMenuEnabled(isEnabled: Boolean) {
        viewCtrl.menuArtPath.setEnabled(isEnabled)
        val it = viewCtrl.menuArtPath.getItems()
        // Every item of this menu must be a CMenuItem, or the cast throws.
        for (element in it) {
            (element as CMenuItem).setEnabled(isEnabled)
        }

        // These three items stay disabled whatever isEnabled is, and this runs after the loop, so
        // it wins if they are also among the items.
        viewCtrl.menuItemForSeparateAutoGenerate.setEnabled(false)
        viewCtrl.menuItemForSeparatePickInfo.setEnabled(false)
        viewCtrl.menuItemForSeparateBind.setEnabled(false)
    }

    companion object {
        const val recentFileListUniqueKey: String = "cemainframectrl.MenuBar.Menu.File.RecentFileList"

        private val INITIAL_EDIT_LEVEL = 2

        private val IS_IH = InhouseLicense.isInhouse()

        private var showDebugVersionString = true

        /**
         * Shared by every instance; a tick does nothing while RenderHandler has no instance.
         */
        internal var autoUpdateTimer = RenderLoop().apply {
            setOnTick { RenderHandler.getInstance()?.render() }
        }

        /**
         * Read once at class load; empty when the property is unset.
         */
        private val DEBUG_TITLE = System.getProperty("DEBUG_TITLE", "")

        /**
         * Loaded on first use, not at class load.
         */
        private val WINDOW_ICON_IMAGE: ImageResource by lazy {
            ImageResource("image/others/cubismLogoIcon.png")
        }

        private val WINDOW_ICON_IMAGES_LIST: List<Image> by lazy {
            WINDOW_ICON_IMAGE.toImageList()
        }

        /**
         * アンケートのアイコンは言語ごとにリソースを変える
         */
        private val SURVEY_ICON_DEFAULT: CMultiResolutionImageIcon
        private val SURVEY_ICON_PRESSED: CMultiResolutionImageIcon
        private val SURVEY_ICON_HOVER: CMultiResolutionImageIcon

        /**
         * The {LANG} paths are resolved once here, so a language change later does not swap these
         * icons.
         */
        init {
            SURVEY_ICON_DEFAULT = CMultiResolutionImageIcon()
            SURVEY_ICON_DEFAULT.setPath(localizeLanguageTagFor("image/others/Button-Survey-{LANG}_Default.png"))

            SURVEY_ICON_PRESSED = CMultiResolutionImageIcon()
            SURVEY_ICON_PRESSED.setPath(localizeLanguageTagFor("image/others/Button-Survey-{LANG}_Pressed.png"))

            SURVEY_ICON_HOVER = CMultiResolutionImageIcon()
            SURVEY_ICON_HOVER.setPath(localizeLanguageTagFor("image/others/Button-Survey-{LANG}_Hover.png"))
        }
    }
}
