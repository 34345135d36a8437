/*
 * Implements the viewer's small start window, which accepts model files by drag and drop, by menu,
 * by the open button or from the command line, and turns each into a separate viewer window.
 * `openFile` sends files by extension: a `.moc3` file is matched to a sibling `.model3.json`, and
 * `openModel3Json` then loads the model and its side files inside a progress task. Every loaded
 * `UiModel` is added to `uiModelMgr`, and that shared list is handed to each model. The companion
 * `main` starts the stand-alone process: it migrates settings data, sets up logging, checks GL3
 * support on the UI thread and creates the frame stored in `win`. The editor instead reaches the
 * embedded instance through `viewerInstance`.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow

import com.jogamp.opencl.CLDevice
import com.jogamp.opencl.CLPlatform
import com.jogamp.opengl.GLException
import com.telvifen.cubism.AppInfo
import com.telvifen.cubism.AppPreferences
import com.telvifen.cubism.CECubismEditorApp
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.analyzer.CriLipSyncAnalyzer
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.OWProject
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.ctc.CtcLoader
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.Cdi3Data
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk.OWData_ModelSDK
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.motionSync.OWData_MotionSync
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.infrastructure.UserNotifier
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.infrastructure.repository.LocalProjectRepository
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.settings.Ctc3Setting
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting2.ModelSetting
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.tree.dialog.merge.MergeModel3JsonDialog
import com.telvifen.cubism.platform.windows.NativeLibraryPaths
import com.telvifen.cubism.platform.windows.WinTimerService
import com.telvifen.cubism.util.QuitHandler
import com.telvifen.graphics3d.shader.BufferHelper
import com.telvifen.sdk.cubism.a.c_2
import com.telvifen.serialize.DontObfuscate
import com.telvifen.type.CArrayList
import com.telvifen.ui.CssStyles
import com.telvifen.ui.FlatLaF.ColorThemes
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.event.WidgetMouseEvent
import com.telvifen.ui.event.filedrop.dropFiles
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.menu.CDlgMenuItem
import com.telvifen.ui.menu.CMenu
import com.telvifen.ui.menu.CMenuBar
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.CSeparatorMenuItem
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.CFrame
import com.telvifen.ui.window.FileChooser
import com.telvifen.util.AutoReloader
import com.telvifen.util.BrowserLauncher
import com.telvifen.util.DebugUtil
import com.telvifen.util.FileUtils
import com.telvifen.util.FontFactory
import com.telvifen.util.GuiUtils
import com.telvifen.util.ResourceUtils
import com.telvifen.util.SwingTaskRunner
import com.telvifen.util.UUConfig
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads
import com.telvifen.util.image2.DebugLogger
import com.telvifen.util.log.AppLogger
import com.telvifen.util.safeCopy
import app.text.LocaleSwitcher
import app.text.LocaleUtil
import app.text.Messages
import jp.lanlanex.util.SwingUtil
import java.awt.dnd.DropTargetAdapter
import java.awt.dnd.DropTargetDropEvent
import java.io.File
import java.io.FileNotFoundException
import java.util.Locale

/**
 * ビューアのメイン画面
 */
@DontObfuscate
class OWViewerDropFrame private constructor(val isStandAlone: Boolean) {
    val mainFrame: CFrame = CFrame(ViewerConstants.windowTitle)

    /**
     * Every model opened from this frame, in opening order; each newly loaded model receives this
     * list through `updateModelList`, and the close handler scans it for an active model before
     * exiting.
     */
    val uiModelMgr = ArrayList<UiModel>()

    val btnOpenFile: CButton = CButton(Messages.translate("CUBI-0354"))

    private val localeTarget = LocaleUtil.Target.VIEWER
    /**
     * Each language item only asks `LocaleSwitcher` to change the viewer locale; which item shows
     * a check mark is set separately by `setupViewerLocaleSelect`.
     */
    private val menuItem_viewerLocale_ja: CCheckMenuItem = CCheckMenuItem(Messages.literal("日本語")).apply { addOnAction {
        LocaleSwitcher.changeLocale(
            localeTarget,
            LocaleUtil.Language.JA)
    } }
    private val menuItem_viewerLocale_en: CCheckMenuItem = CCheckMenuItem(Messages.literal("English")).apply { addOnAction {
        LocaleSwitcher.changeLocale(
            localeTarget,
            LocaleUtil.Language.EN)
    } }
    /**
     * Unlike the other language items, this one gets its font replaced by one from `FontFactory`,
     * keeping the original point size.
     */
    private val menuItem_viewerLocale_ko: CCheckMenuItem = CCheckMenuItem(Messages.literal("한국어")).apply { addOnAction {
        LocaleSwitcher.changeLocale(
            localeTarget,
            LocaleUtil.Language.KO)
    };font = FontFactory.createFont(font.jFont.size) }
    private val menuItem_viewerLocale_zh: CCheckMenuItem = CCheckMenuItem(Messages.literal("简体中文")).apply { addOnAction {
        LocaleSwitcher.changeLocale(
            localeTarget,
            LocaleUtil.Language.ZH)
    } }

    /**
     * Maps each language to its menu item so that `setupViewerLocaleSelect` can match the item
     * against the current locale's language code.
     */
    private val locales: Map<LocaleUtil.Language, CCheckMenuItem> = mapOf(
        LocaleUtil.Language.JA to menuItem_viewerLocale_ja,
        LocaleUtil.Language.EN to menuItem_viewerLocale_en,
        LocaleUtil.Language.KO to menuItem_viewerLocale_ko,
        LocaleUtil.Language.ZH to menuItem_viewerLocale_zh,
    )

    private val uiLocaleMenu: CMenu = CMenu(Messages.translate("CUB3-3220"))
    private val uiColorThemeMenu: CMenu = CMenu(Messages.translate("CUB3-3447"))

    /**
     * Read once from the config at construction, defaulting to true when no value is stored;
     * `main` applies it to the Windows timer after the frame is shown.
     */
    private var timerHighResolutionMode: Boolean = UUConfig.get("timerHighResolutionMode", true)

    /**
     * `initGui` runs before anything else, so the menus and content pane exist before the window
     * is registered and before any reload can rebuild them.
     */
    init {
        initGui()

        GuiUtils.registerWindow(mainFrame)

        // Registers a callback that rebuilds the whole GUI when the auto-reloader fires;
        // `__rebelReload` in the companion triggers it.
        AutoReloader.addAutoReloadObject(this) { initGui() }

        // Closing through the title bar never disposes the window directly; the `onWindowClosing`
        // handler set in `initGui` decides whether to exit.
        mainFrame.defaultCloseOperation = CFrame.CloseOperation.DO_NOTHING_ON_CLOSE
    }

    /**
     * Keeps the field and the persisted config in step, but writes to the config only when the
     * value actually changes.
     */
    private fun setTimerHighResolutionMode(v: Boolean) {
        if (timerHighResolutionMode != v) {
            UUConfig["timerHighResolutionMode"] = v
        }
        this.timerHighResolutionMode = v
    }

    /**
     * GUIのセットアップ。AutoReloaderから呼び出せばGUIをリロードできる。
     */
    fun initGui() {
        // Every call replaces the menu bar and content pane with freshly built ones, so this must
        // run on the event dispatch thread.
        DebugUtil.assertTrue { UiThreads.isEventDispatchThread }

        if (!ResourceUtils.hasNativeAppIcon) {
            mainFrame.jWindow.iconImages = ViewerConstants.windowIcons
        }

        // Exits only when no opened model is active; otherwise the close request is ignored. It
        // iterates over a copy of the list so that changes to `uiModelMgr` during the scan do not
        // disturb it.
        mainFrame.onWindowClosing = {
            var modelExist = false
            uiModelMgr.safeCopy().forEach { m -> if (m.isActive) modelExist = true }
            if (!modelExist) exit()
        }

        // The language menu is filled only when this feature flag is off, and the same flag
        // controls whether the menu is added to the File menu below.
        if (!ResourceUtils.isFeatureEnabled) {
            setupViewerLocaleSelect()
            for (menuItems in locales.values) {
                uiLocaleMenu.add(menuItems)
            }
            uiLocaleMenu.add(CSeparatorMenuItem())
            // This last entry resets the stored viewer locale instead of picking a language.
            uiLocaleMenu.add(CMenuItem(LocaleSwitcher.notice).apply {
                addOnAction { LocaleSwitcher.resetLocale(LocaleUtil.Target.VIEWER) }
            })
        }

        ColorThemes.applyStyles(uiColorThemeMenu)

        mainFrame.menuBar = CMenuBar().apply {
            +CMenu(Messages.translate("CUBI-0546")).apply {
                +CDlgMenuItem(Messages.translate("CUBI-0354")).apply {
                    addOnAction { openAs() }
                }
                +CMenuItem(Messages.translate("CUBI-0355")).apply {
                    addOnAction { openLastFile() }
                }
                +CSeparatorMenuItem()
                if (!ResourceUtils.isFeatureEnabled) {
                    +uiLocaleMenu
                    +CSeparatorMenuItem()
                }
                +uiColorThemeMenu
                +CSeparatorMenuItem()

                // The timer-resolution toggle exists only on Windows. It stores the new choice,
                // then applies it at once through `WinTimerService`.
                if (ResourceUtils.isWindows) {
                    +CMenu(Messages.translate("CUB3-4063")).apply {
                        +CCheckMenuItem(Messages.translate("CUB3-4010")).apply {
                            isSelected = timerHighResolutionMode
                            addOnAction {
                                setTimerHighResolutionMode(isSelected)
                                WinTimerService.setTimerResolution(isSelected, true)
                            }
                        }
                    }
                    +CSeparatorMenuItem()
                }
                +CMenuItem(Messages.translate("CUBI-0250")).apply {
                    addOnAction { exit() }
                }
            }
            +CMenu(Messages.translate("CUBI-0515")).apply {
                +CDlgMenuItem(Messages.translate("CUB3-1776")).apply {
                    addOnAction { mergeModel3Json() }
                }
            }
            +CMenu(Messages.translate("CUBI-0551")).apply {
                // Any failure to launch the browser is printed and swallowed so that a Help item
                // never breaks the menu; an empty URL is skipped.
                fun openUrl(url: String) {
                    try {
                        if (url != "") {
                            BrowserLauncher.open(url)
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }

                +CMenuItem(Messages.translate("CUBI-0415")).apply {
                    addOnAction { openUrl(AppInfo.Links.manualUrl()) }
                }
                +CMenuItem(Messages.translate("CUBI-0414")).apply {
                    addOnAction { openUrl(AppInfo.Links.websiteUrl()) }
                }
                +CMenuItem(Messages.translate("CUBI-0121")).apply {
                    addOnAction {
                        ResourceUtils.revealInFileManager(File(ViewerConstants.logDirectory, "log_viewer.txt"))
                    }
                }
            }
        }

        mainFrame.contentPane =
            CVBox().apply vbox@{
                // Files dropped anywhere on the content box go to `FileDropListener`, which passes
                // each existing file to `openFile`.
                dropTargetListener = FileDropListener()

                +CVBox().apply {
                    this@vbox.setVgrow(this, FillPolicy.ALWAYS)
                    setMarginInt(20)
                    +CLabel(Messages.translate("CUB3-1778"))
                }

                +btnOpenFile.apply {

                    // The label is chosen when the GUI is built: it reads "open last file" only if
                    // a path was stored earlier, for example by an `openFile` call in a previous
                    // run.
                    val lastFilePath: String? = UUConfig.get<String?>(OPEN_LAST_FILE_KEY, null)
                    if (lastFilePath != null) {
                        text = Messages.translate("CUBI-0355")
                    }

                    // The action reads the config again at click time rather than trusting the
                    // label, so it falls back to the file chooser whenever no last path is stored.
                    addOnAction {
                        if (UUConfig.get<String?>(OPEN_LAST_FILE_KEY, null) == null) {
                            openAs()
                        } else {
                            openLastFile()
                        }
                    }
                }
            }

        val width = 400
        val height = 250
        // Restores saved bounds under the key "LWViewerDragWindow", with 400×250 as the fallback
        // size passed here; the explicit `setSize` then resizes the frame to 400×250.
        UUConfig.saveWindowBounds("LWViewerDragWindow", mainFrame, width, height)
        mainFrame.setSize(width, height)

        GuiUtils.unregisterWindow(mainFrame)
    }

    /**
     * Checks exactly the item whose language code equals the current locale's language, for
     * example "en" checks English, and clears the others; a locale outside the four leaves all
     * four unchecked.
     */
    private fun setupViewerLocaleSelect() {
        for (lang in locales.keys) {
            locales.get(lang)?.let { menuItem ->
                menuItem.isSelected = lang.code == LocaleUtil.currentLocale().language
            }
        }
    }

    /**
     * Attaches the debug log window to this frame only if none is attached yet. On platforms with
     * a quit handler, the system quit action runs the same `exit` path as the File menu.
     */
    fun setup() {
        if (DebugLogger.getWindow() == null) {
            DebugLogger.detach(mainFrame.jWindow)
        }
        if (ResourceUtils.supportsQuitHandler) {
            QuitHandler.installQuitHandler { exit() }
        }
    }

    // ===========================================================================
    //  起動
    // ===========================================================================

    /**
     * 最後に開いたファイルを開く
     */
    private fun openLastFile() {
        // Does nothing when no path was ever stored; otherwise it opens a file dialog starting
        // from the stored file, and the file picked there goes through `openFile`.
        val lastFilePath = UUConfig.get<String?>(OPEN_LAST_FILE_KEY, null)
                ?: return
        FileUtils.openFileDialog(File(lastFilePath)) {
            openFile(it)
        }
    }

    private fun mergeModel3Json() {
        val dialog = MergeModel3JsonDialog()
        // Merging runs only after the dialog is accepted and both chosen folders exist; if either
        // folder is missing, the method returns without any message.
        dialog.showDialog(mainFrame, boundsKey = BoundsKeyManager.BoundsKey.OWViewerDropFrame)
        if (dialog.isAccepted()) {
            val model3_Folder = dialog.getModel3Folder()
            val motion3_Folder = dialog.getMotion3Folder()
            if (!model3_Folder.exists()) return
            if (!motion3_Folder.exists()) return

            ModelImporter.mergeModel3Json(model3_Folder, motion3_Folder)
        }
    }

    /**
     * Releases the lip-sync analyzer and turns the high-resolution timer off before leaving. The
     * stand-alone process then ends the JVM, while the embedded viewer only hides this frame and
     * returns true.
     */
    private fun exit(): Boolean {
        CriLipSyncAnalyzer.cleanup()

        WinTimerService.setTimerResolution(false, true)

        return if (isStandAlone) {
            AppLogger.debug("exit")
            System.exit(0)
            // `System.exit` does not return normally, so this throw is reached only if it does,
            // and it keeps the branch from yielding a value.
            throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")

        } else {
            mainFrame.setVisible(false)
            true
        }
    }

    /**
     * Open Asメニュー
     */
    private fun openAs() {
        // The dialog is built later on the UI thread. The model filter is selected at first, with
        // the expression filter also offered, and a cancelled dialog returns a null file and ends
        // the call.
        UiThreads.invokeLater {
            val fileDialog = FileChooser.create()
            fileDialog.filters = arrayOf(ViewerConstants.modelFileFilter, ViewerConstants.expressionFileFilter)
            fileDialog.setFileFilter(ViewerConstants.modelFileFilter)
            val file = fileDialog.open()
            val targetPath = file ?: return@invokeLater

            openFile(targetPath)
        }
    }

    /**
     * ファイルを開く
     *
     * @param file 拡張子{moc3, model3.json}を期待する。
     */
    internal fun openFile(file: File) {
        // A path that does not exist is ignored with no message. For a path that exists, the
        // last-file key is written before the extension is checked, so even an unsupported file
        // becomes the "last file".
        if (!file.exists()) return

        val fileName = file.getName()
        val fileNameLowercase = fileName.lowercase(Locale.getDefault())

        // 最後に処理したファイルを覚えておく
        UUConfig[OPEN_LAST_FILE_KEY] = file.getAbsolutePath()

        // The comparison uses the lowercased name, so `Model.MOC3` and `model.moc3` are treated
        // alike; any other extension only produces an error message showing the name.
        if (fileNameLowercase.endsWith("." + AppInfo.moc3Extension())) {
            openMoc(file)
        } else if (fileNameLowercase.endsWith("." + AppInfo.model3JsonExtension())) {
            openModel3Json(file)
        } else {
            // 未対応のファイル形式
            UUOption.showMessage(Messages.translate("CORE-0004") + "\n" + fileNameLowercase)
        }
    }

    /**
     * moc3ファイルが開かれたとき
     */
    private fun openMoc(file: File) {
        val fileName = file.name
        // Only the letters of the extension are removed, not the dot: "hero.moc3" becomes "hero.",
        // which is compared with a sibling such as "Hero.model3.json" that has been cut down to
        // "Hero." in the same way.
        val baseName = fileName.replace(MOC3_EXTENSION_REGEX, "")

        // 同じフォルダ内のmodel3.jsonファイルを探す
        val model3Json = file.getParentFile().listFiles()
            ?.firstOrNull { candidateFile ->
                if (!candidateFile.isFile) return@firstOrNull false
                // Candidates are filtered by suffix without regard to case, then reduced to a base
                // name with the model3 regex and compared without case; the first match in
                // `listFiles` order wins.
                if (!candidateFile.name.endsWith("." + ViewerConstants.model3Extension, ignoreCase = true)) return@firstOrNull false
                val candidateBaseName = MODEL3_JSON_EXTENSION_REGEX.replace(candidateFile.name, "")
                candidateBaseName.equals(baseName, ignoreCase = true)
            }

        // 見つけたら、それを開く
        if (model3Json != null && model3Json.exists()){
            openModel3Json(model3Json)
            return
        }

        // model3.jsonが見つからない
        UUOption.showMessage(Messages.translate("CUB3-1779"))
    }

    /**
     * model3.jsonファイルを開く
     *
     * @param model3JsonFile
     * @return 読み込んだUiModel。読み込めなかったら、null。
     */
    private fun openModel3Json(model3JsonFile: File): UiModel? {
        val folder = model3JsonFile.getParentFile()
        val setting: ModelSetting
        // If the settings cannot be loaded or validated, an error dialog is shown first and the
        // exception is then rethrown to the caller, so no viewer is created.
        try {
            setting = ModelSetting.load(folder, model3JsonFile.getName())
            setting.validate()
        } catch (e: Exception) {
            UUOption.showError(
                    Messages.translate("CUB3-3033"),
                    Messages.translate("CUB3-2800")
            )
            throw e
        }

        // mocファイル
        val mocFile = File(folder, setting.setting.fileReferences.mocFileName)
        var res: UiModel? = null

        // `res` starts as null and is set inside the task only once the viewer has been shown; the
        // texture check after the task reads it, and a null result skips that check.
        SwingTaskRunner.showProgressAndRun { progress ->
            progress.setCancelable(true)

            progress.setMessage("Setup viewer")
            // The viewer window is built on the UI thread while the model loading that follows
            // runs inside the progress task.
            val viewer = UiThreads.invokeAndReturn {
                OWViewer(this)
            }

            progress.setMessage("Load model")
            viewer.uiModel.load(model3JsonFile, mocFile, setting)

            val project = viewer.uiModel.project!!

            // model3.jsonをもとに、各種データ(*/*3.json)を読み込む
            val missCtc = CArrayList<String>()
            val missMsync = CArrayList<String>()
            var missModel3 = ""
            var missCdi3 = ""
            var missCtc3 = ""
            var missMotionSync3 = ""
            // cdi
            var cdi3Data: Cdi3Data? = null
            val cdi3JsonPath = setting.setting.fileReferences.displayName
            // Display names are handled in three cases: a loaded cdi3 file sets each parameter
            // name, falling back to the parameter ID when the entry is empty; a failed load leaves
            // names as they are and records the path as missing; and when no cdi3 entry is
            // present, every name becomes its ID.
            if (cdi3JsonPath != null) {
                val jsonLoadRes = loadCdiJson(folder, cdi3JsonPath)
                if (jsonLoadRes is Result.Ok) {
                    cdi3Data = jsonLoadRes.value
                    // 表示名の反映
                    for (p in viewer.uiModel.model!!.params) {
                        val name = cdi3Data.getParameter(p.id)
                        p.name = (if (name.isEmpty()) p.id else name)
                    }
                } else if (jsonLoadRes is Result.Error) {
                    missCdi3 = cdi3JsonPath
                }
            }
            if (cdi3JsonPath == null) {
                // cdi3.jsonが無い場合はIDを表示名にする
                for (p in viewer.uiModel.model!!.params) {
                    p.name = (p.id)
                }
            }

            // Project creation has to succeed: `getOrThrow` aborts the rest of the task if it
            // fails. The cdi3 data, or null, is passed in, so this step has to follow the name
            // handling above.
            val owProject = OWProject.create(viewer.uiModel, cdi3Data, LocalProjectRepository, UserNotifier, model3JsonFile).getOrThrow()
            viewer.uiModel.project!!.owProject = owProject

            val ctc3JsonPath = setting.setting.fileReferences.ctc3
            if(ctc3JsonPath != null) {
                // A missing ctc3 file is reported as a single missing file, while any other
                // failure puts the path into the load-error list shown later.
                try {
                    val ctc3Setting = Ctc3Setting.load(folder, ctc3JsonPath)
                    val ctcLoader = CtcLoader(viewer.uiModel)
                    ctc3Setting?.entries?.let { ctcLoader.load(it).getOrThrow() }
                } catch (e: FileNotFoundException) {
                    AppLogger.warn("ctc3 json file not found. " + ctc3JsonPath)
                    missCtc3 = ctc3JsonPath
                    e.printStackTrace()
                } catch (e: Exception) {
                    missMsync.add(ctc3JsonPath)
                    e.printStackTrace()
                }
            }
            // Only the path is stored for motion sync; the file is checked for existence so that a
            // missing file ends in the missing-file report rather than in a stored data object.
            run {
                val motionSync3_Path: String? = setting.setting.fileReferences.motionSync
                if (motionSync3_Path != null) {
                    try {
                        val d = OWData_MotionSync()
                        d.setFilePath(motionSync3_Path)

                        // ファイルが存在しなければ例外。
                        if (!File(folder, motionSync3_Path).exists()) {
                            throw FileNotFoundException()
                        }

                        project.owProject.motionSync = d
                    } catch (e: FileNotFoundException) {
                        AppLogger.warn("motionsync3 json file not found. " + motionSync3_Path)
                        missMotionSync3 = motionSync3_Path
                        e.printStackTrace()
                    } catch (e: Exception) {
                        missMsync.add(motionSync3_Path)
                        e.printStackTrace()
                    }
                }
            }

            //region エラーダイアログ表示
            if (missCtc.isNotEmpty()) {
                UserNotifier.showMissingFiles(missCtc)
            }
            if (missCdi3.isNotEmpty()) {
                ModelImporter.showMissingFile(missCdi3)
            }
            if (missCtc3.isNotEmpty()) {
                ModelImporter.showMissingFile(missCtc3)
            }
            if (missModel3.isNotEmpty()) {
                ModelImporter.showMissingFile(missModel3)
            }
            if (missMotionSync3.isNotEmpty()) {
                ModelImporter.showMissingFile(missMotionSync3)
            }
            if (missMsync.isNotEmpty()) {
                val message: String
                // For example, 13 failures show the first ten paths and the "..." that
                // `joinToString` adds at its limit, followed by the translated note formatted with
                // 13 − 10 = 3.
                if (missMsync.size > 10) {
                    // Limit the error message to 10 files
                    message = missMsync.joinToString("\n", limit = 10) {
                        it
                    } + String.format(Messages.translate("CUB3-2796"), missMsync.size - 10)
                } else {
                    message = missMsync.joinToString("\n") { it }
                }

                ModelImporter.showLoadErrors(message)
            }
            //endregion

            project.init(viewer.uiModel)
            // プロジェクト初期化
            project.setup()

            progress.message = "Update viewer"
            // The model is added to the shared list before `updateModelList`, so the new model's
            // list includes itself.
            uiModelMgr += viewer.uiModel

            // 各UiModelにモデルリストを渡す
            viewer.uiModel.updateModelList(uiModelMgr)

            UiThreads.invokeAndReturn {
                viewer.mainFrame.show()
            }

            res = viewer.uiModel

            try {
                val data = res!!.model
                if (data is OWData_ModelSDK) {
                    // Mipmapping follows the viewer's menu item, or defaults to on when that item
                    // cannot be reached; any failure here is printed and does not stop the
                    // opening.
                    data.updateMipmap(res!!.viewer?.mainFrame?.mipmapMenuItem?.isSelected ?: true)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }

            run {
                // The shortest-mode setting is copied from the viewer's menu item into the project
                // model's underlying SDK model, if that model is one.
                val shortestMode = viewer.mainFrame.shortestModeMenuItem.isSelected
                val data = project.model
                val d = (data as? OWData_ModelSDK)?.sdkForJavaModel
                d?.setShortestMode(shortestMode)
            }

            // The raise to the front waits 100 ms on the UI thread after the window is shown.
            UiThreads.runAfterDelay(100) { viewer.mainFrame.jWindow.toFront() }
        }

        // テクスチャが無かった場合の警告ダイアログ
        val data = res?.viewer?.uiModel?.project?.model
        if (data is OWData_ModelSDK) {
            if (data.isNotExistTexture) {
                UUOption.showError(
                        Messages.translate("CUB3-3031"),
                        Messages.translate("CUB3-2800"))
            }
        }
        return res
    }

    /**
     * cdi3.jsonを読み込む。
     *
     * @return 読み込めなかった場合はError。
     */
    private fun loadCdiJson(model3Folder: File, cdi3JsonFileName: String): Result<Cdi3Data, Nothing?> {
        // Only a missing file is caught here, and it becomes `Result.Error(null)`; other read
        // failures propagate to the caller.
        val data: ByteArray

        try {
            data = File(model3Folder, cdi3JsonFileName).readBytes()
        } catch (e: FileNotFoundException) {
            AppLogger.warn("File $cdi3JsonFileName not found.")
            e.printStackTrace()
            return Result.Error(null)
        }

        // Load CDI JSON
        val cdi3Result = Cdi3Data.load(data)
        // The two failure kinds only change the warning that is logged; both kinds end as
        // `Result.Error(null)`, and the success value is wrapped again with a `Nothing?` error
        // type.
        if (cdi3Result is Result.Error) {
            val e = cdi3Result.error
            if (e is Cdi3Data.LoadFailure.ArgumentFailure) {
                AppLogger.warn("Empty cdi3.json: $cdi3JsonFileName")
            } else if (e is Cdi3Data.LoadFailure.FormatFailure) {
                AppLogger.warn("Failed to parse $cdi3JsonFileName. Either the file is corrupted or an IO error has occurred.")
            }
            e.exception.printStackTrace()
        }
        return if (cdi3Result is Result.Ok) Result.Ok(cdi3Result.value) else Result.Error(null)
    }

    /**
     * Each dropped file is opened in a separate later UI-thread call, so a slow model load does
     * not block handling of the drop event itself.
     */
    inner class FileDropListener : DropTargetAdapter() {
        // ドラッグアンドドロップ
        override fun drop(e: DropTargetDropEvent) {
            val files = e.dropFiles ?: return
            for (file in files) {
                if (!file.exists()) return

                AppLogger.debug("dropped file : $file")

                UiThreads.invokeLater { openFile(file) }
            }
        }
    }

    companion object {
        /**
         * Each compatible older data folder is migrated in list order into the current-version
         * folder when `main` starts.
         */
        private val OLD_VIEWER_DATA_DIR_LIST = ResourceUtils.compatibleVersionFolders(ResourceUtils.AppMode.VIEWER)
                .map { "Live2D/$it" }
        private val VIEWER_DATA_DIR = "Live2D/" + ResourceUtils.currentVersionFolder(ResourceUtils.AppMode.VIEWER)

        /** For replacing the file name extension. */
        private val MOC3_EXTENSION_REGEX = Regex("(?i)moc3$")

        /** For replacing the file name extension. */
        private val MODEL3_JSON_EXTENSION_REGEX = Regex("(?i)model3\\.json$")

        const val OPEN_LAST_FILE_KEY = "LWViewerDropFrame_lastFilePath"

        /**
         * The embedded, non-stand-alone instance is created lazily on first access, so its closing
         * hides the window instead of ending the JVM.
         */
        val viewerInstance: OWViewerDropFrame by lazy {
            OWViewerDropFrame(false)
        }

        /** The embedded instance ([viewerInstance]), as the editor opens it. */
        fun getInstance(): OWViewerDropFrame = viewerInstance

        /** Rebuilds the GUI of the running frame: the stand-alone one when started by [main], else the embedded one. */
        fun resetViewer() {
            (if (::win.isInitialized) win else viewerInstance).initGui()
        }

        /**
         * Only logs the GPU devices found through OpenCL; any failure, including a missing OpenCL
         * runtime, is printed and ignored.
         */
        private fun logGpuDevices() {
            try {
                val platforms = CLPlatform.listCLPlatforms()
                for (platform in platforms) {
                    val devices = platform.listCLDevices(CLDevice.Type.GPU)
                    for (device in devices) {
                        AppLogger.debug("Found GPU: ${device.name} (Driver=${device.driverVersion})")
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        /**
         * Set as `LocaleSwitcher.onChange` in `main` only, so `win` has been assigned by the time
         * a locale change calls this.
         */
        private fun refreshViewerLocale() {
            win.setupViewerLocaleSelect()
        }

        /**
         * Assigned only by `main` on the UI thread; `resetViewer` checks `isInitialized` to choose
         * between it and the embedded instance.
         */
        lateinit var win: OWViewerDropFrame

        @JvmStatic
        fun __rebelReload() {
            AutoReloader.reload()
        }

        @JvmStatic
        fun main(ss: Array<String>) {
            if (DebugUtil.isEnabled) {
                DebugUtil.killMe()
            }

            // GUI関連の設定
            System.setProperty("java.util.logging.manager", "org.apache.logging.log4j.jul.LogManager")
            System.setProperty("apple.awt.application.appearance", "system")

            // Data migration and `setDataDir` run before logging is set up and before the config
            // file path is derived from the data directory, so those later steps use the migrated
            // folder.
            run {//設定データのコピー
                val dataDir = ResourceUtils.appDataDir
                AppLogger.debug("path : " + dataDir)
                val newDataDir = dataDir + File.separator + VIEWER_DATA_DIR
                for (oldAppVersionFolder in OLD_VIEWER_DATA_DIR_LIST) {
                    val oldDataDir = dataDir + File.separator + oldAppVersionFolder
                    ViewerDataMigrator.migrate(oldDataDir, newDataDir)
                }
                ResourceUtils.setDataDir(newDataDir)
            }
            // ログ
            AppLogger.setup(ViewerConstants.logDirectory, "log_viewer.txt")

            val indent = "     "
            println("Live2D Cubism Viewer (for OW) \n")
            println(indent + AppInfo.appName() + " ver" + AppInfo.version() + "  [ " + AppInfo.buildDate() + " / " + AppInfo.buildNumber() + " ]")
            println(indent + "Cubism Core Version: " + ViewerConstants.coreVersion)

            // The JNA path is set up before any native library is used.
            NativeLibraryPaths.configureJnaPath()

            if (ResourceUtils.isWindows) {
                logGpuDevices()
            }

            SwingUtil.viewerMode = true

            val option = com.telvifen.sdk.cubism.a.b_2.a_2()

            option.a { message -> AppLogger.debug(message) }

            option.b = c_2.a_2.INFO
            com.telvifen.sdk.cubism.a.b_2.a(option)
            com.telvifen.sdk.cubism.a.b_2.a()

            // All GUI startup runs on the UI thread. If GL3 is not supported, an error is shown
            // and a `GLException` is thrown before the frame is created.
            UiThreads.invokeLater {
                // 言語設定の読み込み
                LocaleUtil.loadSavedLocale(LocaleUtil.Target.VIEWER)
                // The saved locale is loaded before the frame is built, so the menu texts and the
                // check marks start in the saved language.
                LocaleSwitcher.onChange = { refreshViewerLocale() }
                LocaleSwitcher.settingFile = File(ResourceUtils.getDataDir(), "config.json").path

                GuiUtils.setNativeFlag()

                AppPreferences.load()

                CssStyles.initialize()

                // GL3が使えるか確認する
                if (!BufferHelper.isSupported()) {
                    CECubismEditorApp.showUnsupportedGLError()
                    throw GLException("Unsupported GLProfile.GL3")
                }

                // アプリ開始
                win = OWViewerDropFrame(true)
                win.setup()

                win.mainFrame.show()

                // The timer resolution is applied with the frame's stored setting, which defaults
                // to on.
                WinTimerService.setTimerResolution(win.timerHighResolutionMode, true)

                // クラスを事前に読み込んでおく
                WidgetMouseEvent::class.java.name

                // コマンドラインからファイル名が渡された場合はそれを開く。
                val fileName = ss.lastOrNull()

                try {
                    if (ResourceUtils.isMac) {
                        ResourceUtils.registerOpenPathsHandler { paths ->
                            if (paths.isEmpty()) return@registerOpenPathsHandler

                            for (path in paths) {
                                win.openFile(File(path))
                            }
                        }
                    } else {
                        if (fileName != null && fileName.isNotEmpty()) {
                            val file = File(fileName)
                            if (file.exists()) {
                                win.openFile(file)
                            } else {
                                AppLogger.warn("file not found : " + file.getAbsolutePath())
                            }
                        }
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            // Runs on the main thread right after the UI work is queued, so it may finish before
            // or after the frame appears.
            CriLipSyncAnalyzer.initialize()
        }
    }

}
