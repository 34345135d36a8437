package com.telvifen.cubism

import app.text.LocaleUtil
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.view.CEDockWrapper
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.UndoAction
import com.telvifen.license.LicenseConfig
import com.telvifen.type.CSize
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.dock.CPaletteId
import com.telvifen.ui.window.CFrame
import com.telvifen.ui.window.ExtensionFileFilter
import com.telvifen.util.BrowserLauncher
import com.telvifen.util.ResourceUtils
import com.telvifen.util.UUConfig
import net.arnx.jsonic.JSON
import java.awt.Frame
import java.io.File
import javax.swing.filechooser.FileFilter

/**
 * アプリケーション (エディタ) の定数と、アプリケーション全体から参照する状態。
 *
 * Some texts the code reads through accessors of this object (the texts formatted into messages,
 * the labels, the addresses of the web pages) are not restored here and stay empty.
 */
object AppContext {
    /**
     * Returns the object itself, for callers that want an instance.
     */
    val instance get() = this

    /** A text of the code that is not restored (see the class comment). */
    private const val HIDDEN_TEXT = ""

    // ------------------------------------------------------------------ application

    fun getAppName(): String = LocaleUtil.Target2.EDITOR.displayName

    /** The version ("5.3"), the one the data folder is named after. */
    fun getVersion(): String =
        Regex("\\d+(\\.\\d+)*").find(ResourceUtils.getCurrentVersionFolder(ResourceUtils.AppMode.EDITOR))?.value ?: ""

    /** The build ("dev" when not run from a packaged build). */
    fun buildInfo(): String = AppContext::class.java.`package`?.implementationVersion ?: "dev"

    /**
     * For example " [dev]" when not run from a packaged build.
     */
    fun getDebugSuffix(): String = " [" + buildInfo() + "]"

    /**
     * Only the version, such as "5.3"; no name is added to it.
     */
    fun productName(): String = getVersion()

    /**
     * Empty outside debug. In debug it is the build in brackets, for example " [dev]".
     */
    fun titleSuffix(): String = if (com.telvifen.util.DebugUtil.isDebug()) getDebugSuffix() else ""

    /** The version of the file format this build writes; files of a later one are not read. */
    fun currentFileFormatVersion(): Long = 5030000L

    /** The folder the settings, logs and user files are kept in, under the application data folder. */
    fun dataDirectory(): File =
        File(ResourceUtils.getAppDataDir(), vendorFolder() + File.separator + ResourceUtils.getCurrentVersionFolder(ResourceUtils.AppMode.EDITOR))

    /** The data folders of the earlier versions, newest first (their settings are taken over). */
    fun compatibleDataDirectories(): List<File> =
        ResourceUtils.getCompatibleVersionFolders(ResourceUtils.AppMode.EDITOR).map { File(ResourceUtils.getAppDataDir(), vendorFolder() + File.separator + it) }

    /** The maker's folder under the application data folder: the one the licence files live in. */
    private fun vendorFolder(): String = File(LicenseConfig.CUBISM_LICENSE_DIR).toPath().getName(0).toString()

    /**
     * <data folder>/logs under ResourceUtils.getDataDir(). CMD_OPEN_LOG_FOLDER reveals this
     * folder.
     */
    val logDirectory: String get() = File(ResourceUtils.getDataDir(), "logs").path

    const val logFileName = "log_editor.txt"

    fun defaultPath(): String = System.getProperty("user.home")

    /**
     * 800 x 600.
     */
    fun minFrameSize(): CSize = CSize(800, 600)

    /** The shortcut map shipped with the editor (res/values/shortcut/shortcut40[_win|_mac].xml). */
    fun shortcutResourceName(): String = "values/shortcut/shortcut40"

    /** The user's shortcut map, in the data folder. */
    fun shortcutFileName(): String = "shortcut40.xml"

    /**
     * Same text as factory.defaultParameterGroupId().
     */
    fun parameterGroupIdBase(): String = "ParamGroup"

    /** A new id for an art mesh made by the editor, different from every other one it makes. */
    fun newArtMeshId(): String = "ArtMesh_" + java.lang.Long.toString(System.nanoTime(), 36)

    /** The texture memory of one texture of the largest size (4096 x 4096, 32 bits). */
    fun maxTextureMemory(): Long = 4096L * 4096L * 4L

    fun serialize(value: Any, isPrettyPrint: Boolean): String = JSON.encode(value, isPrettyPrint)

    // ------------------------------------------------------------------ main window

    private var mainFrameCreated = false

    /** Called when the main window is built: from then on [cFrame] gives it. */
    fun onMainFrameCreated() {
        mainFrameCreated = true
    }

    /**
     * Null until onMainFrameCreated has run and a controller is published. Unlike
     * CEAppCtrl.getInstance, it never throws.
     */
    fun cFrame(): CFrame? = if (mainFrameCreated) CEAppCtrl.published()?.mainFrameCtrl?.mainFrame else null

    fun awtFrame(): Frame? = cFrame()?.jFrame

    // ------------------------------------------------------------------ files

    fun pngExtension(): String = "png"
    fun getMocExtension(): String = "moc"
    fun getMoc3Extension(): String = "moc3"
    val model3Extension: String get() = "model3.json"
    fun model3Extension(): String = model3Extension
    fun modelExtension(): String = "cmo3"
    fun legacyModelExtension(): String = "cmox"
    fun animationExtension(): String = "can3"
    /**
     * Same "can3" as animationExtension: isSupportedFile and the animation and scene filters
     * cannot tell these files apart.
     */
    fun sceneExtension(): String = "can3"
    /**
     * The template extensions live in factory, and these only pass them on.
     */
    fun templateExtension(): String = factory.templateExtension()
    fun legacyTemplateExtension(): String = factory.legacyTemplateExtension()

    /**
     * Order matters: the first entry ("wav") becomes the last argument of soundFileFilter.
     */
    private val soundExtensions = listOf("wav", "mp3", "ogg")

    /**
     * Case is ignored, so "Face.CMO3" is a model file. file.extension is the text after the last
     * dot, so a name with no dot never matches.
     */
    fun isModelFile(file: File): Boolean = file.extension.equals(modelExtension(), true)
    fun isCmoFile(file: File): Boolean = file.extension.equals(legacyModelExtension(), true)
    fun isPsdFile(file: File): Boolean = file.extension.equals("psd", true)
    fun isSoundFile(file: File): Boolean = soundExtensions.any { file.extension.equals(it, true) }
    /** Whether [file] is one the editor opens: a model, a PSD, an animation or a scene. */
    fun isSupportedFile(file: File): Boolean = isModelFile(file) || isPsdFile(file) ||
            file.extension.equals(animationExtension(), true) || file.extension.equals(sceneExtension(), true)

    fun modelFileFilter() = ExtensionFileFilter(HIDDEN_TEXT + "(*." + modelExtension() + ")", modelExtension(), modelExtension())
    fun animationFileFilter() = ExtensionFileFilter(HIDDEN_TEXT + "(*." + animationExtension() + ")", animationExtension(), animationExtension())
    fun sceneFileFilter() = ExtensionFileFilter(HIDDEN_TEXT + "(*." + sceneExtension() + ")", sceneExtension(), sceneExtension())
    fun psdFileFilter() = ExtensionFileFilter("PSD (*.psd)", "psd", "psd")
    /**
     * Gives "(*.wav|*.mp3|*.ogg)", "wav|mp3|ogg" and "wav".
     */
    fun soundFileFilter() = ExtensionFileFilter("(*." + soundExtensions.joinToString("|*.") + ")", soundExtensions.joinToString("|"), soundExtensions[0])

    /** Every file the editor opens. */
    fun defaultFileFilter() = ExtensionFileFilter("(*." + modelExtension() + "|*." + animationExtension() + "|*.psd)",
            modelExtension() + "|" + animationExtension() + "|psd", modelExtension())

    /**
     * The model filter, followed by one for moc3 files.
     */
    fun modelFileFilters(): List<FileFilter> = listOf(modelFileFilter(), ExtensionFileFilter("(*." + getMoc3Extension() + ")", getMoc3Extension(), getMoc3Extension()))

    fun soundFileFilters(): List<FileFilter> = listOf(soundFileFilter())

    /** The filters of the file dialogs: model, animation, scene, every file, PSD, sound. */
    fun fileFilters(): List<ExtensionFileFilter> =
        listOf(modelFileFilter(), animationFileFilter(), sceneFileFilter(), defaultFileFilter(), psdFileFilter(), soundFileFilter())

    /** The filters that fit [file] (the one of its kind first), then every file. */
    fun getFilters(file: File?): List<ExtensionFileFilter> {
        // all[3] is the every-file filter only because defaultFileFilter is fourth in fileFilters;
        // if that list is reordered, a different filter ends up last.
        val all = fileFilters()
        // The check is by identity, because each call of fileFilters builds new filters. The
        // every-file filter is left out here so it appears once, at the end. A null file gives
        // only that filter.
        val fitting = if (file == null) emptyList() else all.filter { it.accept(file) && it !== all[3] }
        return fitting + all[3]
    }

    /**
     * Same result as getFilters.
     */
    fun createFileFilters(file: File?): List<ExtensionFileFilter> = getFilters(file)

    // ------------------------------------------------------------------ timeline editing

    private var dragOrderA = 0
    private var dragOrderB = 0
    private var dragStartB = 0
    private var dragEndB = 0

    /** The document the timeline edits. */
    fun getDocument() = TimelineState.document

    fun isEditing(): Boolean = TimelineState.isEditing()

    fun setEditingFlag(editing: Boolean) = TimelineState.setEditing(editing)

    fun getSelectedRows() = TimelineState.selectedRows

    fun getActivePalette() = TimelineState.palette

    fun getActiveScene() = TimelineState.currentScene

    /**
     * The action is recorded on TimelineState.instance.
     */
    fun undoAction(action: UndoAction) = TimelineState.instance.record(action)

    fun refreshTimeline() = TimelineState.refresh()

    /** The rows and frames of a row drag that starts. */
    fun setOrderA(order: Int) { dragOrderA = order }
    fun setOrderB(order: Int) { dragOrderB = order }
    fun setStartB(frame: Int) { dragStartB = frame }
    fun setEndB(frame: Int) { dragEndB = frame }

    fun setDragging(dragging: Boolean) = TimelineState.setDragging(dragging)

    // ------------------------------------------------------------------ nested

    /** Names and filters of the files the editor writes. */
    object factory {
        fun motionFileExtension(): String = "motion3.json"
        fun motionFileFilter(): FileFilter = ExtensionFileFilter("(*." + motionFileExtension() + ")", motionFileExtension(), motionFileExtension())
        // Builds a new filter on every read, and so does audioFileFilter.
        val motionFilter: FileFilter get() = motionFileFilter()
        val audioFileFilter: FileFilter get() = soundFileFilter()
        fun templateExtension(): String = "ctmp3"
        fun legacyTemplateExtension(): String = "ctmp"
        fun templateImportFilter(): FileFilter =
                ExtensionFileFilter("(*." + templateExtension() + "|*." + legacyTemplateExtension() + ")", templateExtension() + "|" + legacyTemplateExtension(), templateExtension())
        // Same text as parameterGroupIdBase().
        fun defaultParameterGroupId(): String = "ParamGroup"
        fun defaultParameterId(): String = "Param"

        /** The licence kind as the update check reports it. */
        fun unknownLicenseDetail(): String = HIDDEN_TEXT
        fun freeLicenseDetail(): String = HIDDEN_TEXT
        fun trialLicenseDetail(): String = HIDDEN_TEXT
        fun educationalLicenseDetail(): String = HIDDEN_TEXT
        fun proLicenseDetail(): String = HIDDEN_TEXT
        fun promotionalLicenseDetail(): String = HIDDEN_TEXT
        fun perpetualLicenseDetail(): String = HIDDEN_TEXT
    }

    object Links {
        object Urls {
            fun helpUrl(): String = HIDDEN_TEXT
        }

        object Help {
            fun manualUrl(): String = HIDDEN_TEXT
        }

        /** A label showing [format] with [url] put in (an html link), opened in the browser on click. */
        fun createLinkPane(format: String, url: String): CSimplePane {
            val label = CLabel()
            // format needs a %s where url goes. A format with no specifier leaves url out, and a
            // specifier that does not fit a String (such as %d) throws when the pane is built.
            label.text = "<html>" + String.format(format, url) + "</html>"
            // The listener is put on the inner Swing label, which is the component that receives
            // the clicks.
            label.jLabel.addMouseListener(object : java.awt.event.MouseAdapter() {
                override fun mouseClicked(e: java.awt.event.MouseEvent) {
                    // With an empty url, a click does nothing.
                    if (url.isNotEmpty()) BrowserLauncher.open(url)
                }
            })
            return CSimplePane().apply { setCenter(label) }
        }
    }

    object Urls {
        /** The page of the announcements window: a setting (its address is not in the code), empty by default. */
        fun getAnnouncementUrl(): String = UUConfig.get("AnnouncementDialog.url", HIDDEN_TEXT)
    }

    object Panes {
        fun getToolPane(): CPaletteId = CEDockWrapper.toolPaletteId

        object Others {
            fun getOtherPane(): CPaletteId = CEDockWrapper.logPaletteId()
        }
    }

    object Paths {
        object Folders {
            fun lipSyncFolder(): String = HIDDEN_TEXT
        }
    }

    object Strings {
        object Label {
            /** The name of a new model (the name File > New gives it). */
            val UITreeNew: String get() = CModelSource.DEFAULT_NAME
        }
    }

    object Settings {
        object Animation {
            val instance get() = this
            fun adjustmentModeName(): String = HIDDEN_TEXT
        }
    }

    object Product {
        object Edition {
            fun label(): String = HIDDEN_TEXT
        }
    }

    object Info {
        object Current {
            fun getTargetVersion(): String = HIDDEN_TEXT
        }
    }

    object ClippingMaskPool {
        /**
         * settings and current both return the object itself.
         */
        val settings get() = this
        val current get() = this
        fun getManualUrl(): String = HIDDEN_TEXT
    }

    /** The current view, the one the animation listeners update. */
    object Holder {
        val instance get() = this
        val current get() = this
        /**
         * Null before the controller is published or while no view is current.
         */
        fun target(): CEViewContext? = CEAppCtrl.published()?.currentViewContext
    }

    /** Where the editor keeps its files. */
    val environment get() = Environment

    object Environment {
        val paths get() = this
        /**
         * The absolute path of ResourceUtils.getDataDir(), the folder logDirectory is under.
         */
        fun filePath(): String = ResourceUtils.getDataDir().absolutePath
    }

    /** The current model settings. */
    val current get() = Current

    object Current {
        val config get() = this
        fun idSpecVersion(): String = HIDDEN_TEXT
    }
}
