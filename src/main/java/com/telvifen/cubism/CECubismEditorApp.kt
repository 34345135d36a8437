package com.telvifen.cubism

import app.text.LocaleSwitcher
import app.text.LocaleUtil
import app.text.Messages
import com.jogamp.opengl.GLException
import com.telvifen.cubism.appCtrlImpl.CheckUpdateAction
import com.telvifen.cubism.appCtrlImpl.ui.dialog.AnnouncementDialog
import com.telvifen.cubism.doc.webSocket.ExternalAppConnection
import com.telvifen.cubism.platform.windows.NativeLibraryPaths
import com.telvifen.cubism.platform.windows.WinTimerService
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.setting.LicenseManager
import com.telvifen.graphics3d.shader.BufferHelper
import com.telvifen.license.LicenseConfig
import com.telvifen.license.LicenseManager2
import com.telvifen.license.ProductType
import com.telvifen.ui.CssStyles
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.util.GuiUtils
import com.telvifen.util.ResourceUtils
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads
import com.telvifen.util.log.AppLogger
import res.Core_Res
import unnamed.ModelFileMigrator
import java.io.File

/**
 * エディタの起動。
 *
 * Sets up the data folder, resources and log, then on the UI thread the settings, language and
 * look, checks OpenGL and the licence, builds the application controller and its main window,
 * shows it with the licence state applied, and opens the files given on the command line.
 */
object CECubismEditorApp {
    @JvmStatic
    fun main(args: Array<String>) {
        // Set before anything logs: java.util.logging reads this property once, when its
        // LogManager is first used, so setting it later has no effect.
        System.setProperty("java.util.logging.manager", "org.apache.logging.log4j.jul.LogManager")
        // On macOS the window frames follow the system's light or dark appearance.
        System.setProperty("apple.awt.application.appearance", "system")
        // the windows of JavaFX (the announcements) need the desktop to load GTK 3, as they do
        System.setProperty("jdk.gtk.version", "3")

        // データフォルダ: the settings of the earlier versions are taken over first
        val dataDir = AppContext.dataDirectory()
        // Each older folder is handed to the migrator before the current folder is created or
        // used.
        for (oldDir in AppContext.compatibleDataDirectories()) {
            ModelFileMigrator.migrate(oldDir.path, dataDir.path)
        }
        // Does nothing when the folder already exists.
        dataDir.mkdirs()
        ResourceUtils.setDataDir(dataDir.path)
        // Core_Res joins the classes that resources are looked up from.
        ResourceUtils.getResourceBaseClasses().add(Core_Res::class.java)

        AppLogger.setup(AppContext.logDirectory, AppContext.logFileName)
        // The first log line names the version and build, so each log tells which build wrote it.
        AppLogger.info("${AppContext.getAppName()} ${AppContext.getVersion()} [${AppContext.buildInfo()}]", true)

        NativeLibraryPaths.configureJnaPath()

        // Everything after this runs on the UI thread, and main itself returns at once.
        UiThreads.invokeLater { start(args) }
    }

    private fun start(args: Array<String>) {
        // Loaded before the language and the look are set.
        AppPreferences.load()

        LocaleUtil.loadSavedLocale(LocaleUtil.Target2.EDITOR)
        // A language chosen later is saved to config.json in the data folder.
        LocaleSwitcher.settingFile = File(ResourceUtils.getDataDir(), "config.json").path

        GuiUtils.setNativeFlag()
        // The look is set before any window is built, so every component is made with it.
        FlatLaFCommon.ThemeManager.applyThemeMode(FlatLaFCommon.ThemeManager.currentThemeMode())
        CssStyles.applyStyles()

        // GL3が使えるか確認する
        if (!BufferHelper.isSupported()) {
            showUnsupportedGLError()
            // The message is shown first. The exception, thrown on the UI thread, then ends start,
            // so no window is built.
            throw GLException("Unsupported GLProfile.GL3")
        }

        // ライセンス: the state is known before the window is built, so its title is right at once
        val license = checkLicense()
        // Without a pack only the licence state is set; the menus follow once the window exists.
        applyLicense(license, null)

        val ctrl = CEAppCtrl()
        // The controller is published and stored before the window is set up, so the lookups
        // return it from then on.
        CEAppCtrl.publish(ctrl)
        appCtrl = ctrl
        AppSetting.appCtrl = ctrl
        // A later language change updates the language selection of the main window.
        LocaleSwitcher.onChange = { ctrl.mainFrameCtrl.viewCtrl.updateLanguageSelection() }

        ctrl.mainFrameCtrl.setup()
        ctrl.mainFrameCtrl.show()

        // the menus follow the licence once the window exists
        applyLicense(license, ctrl.completePack)

        WinTimerService.setTimerResolution(AppSetting.globalPerformanceSetting.timerHighResolutionMode, true)

        // 外部アプリ連携: its server starts with the editor when its setting is on
        ExternalAppConnection.instance

        // 更新の確認: off the UI thread, as it waits for the update server
        Thread({ CheckUpdateAction(ctrl)() }, "check update").apply { isDaemon = true }.start()

        // お知らせ: once a day, when its page is set
        AnnouncementDialog.showDialogAtStart()

        // コマンドラインから渡されたファイルを開く
        try {
            // On macOS the files to open arrive through the open-file handler, not as arguments.
            if (ResourceUtils.isMac) {
                ResourceUtils.registerOpenFileHandler { file -> ctrl.command_open(file) }
            } else {
                openFiles(ctrl, args)
            }
        } catch (e: Throwable) {
            // A failure is printed and the editor stays open. In openFiles a failure ends the
            // loop, so the files after it stay unopened.
            e.printStackTrace()
        }
    }

    /** Opens each file named in [args], in their order; a file that does not exist is logged. */
    fun openFiles(ctrl: CEAppCtrl, args: Array<String>) {
        // Empty arguments are skipped.
        for (fileName in args.filter { it.isNotEmpty() }) {
            val file = File(fileName)
            if (file.exists()) ctrl.command_open(file) else AppLogger.warn("file not found : " + file.absolutePath)
        }
    }

    /**
     * Set once, by start.
     */
    private var appCtrl: CEAppCtrl? = null

    /** The application's controller, null until the start has built it. */
    @JvmStatic
    fun getAppCtrl(): CEAppCtrl? = appCtrl

    /** Tells the user that this machine's OpenGL cannot run the editor (GL3 is needed). */
    @JvmStatic
    fun showUnsupportedGLError() {
        UUOption.showError(Messages.identity("Unsupported GLProfile.GL3"))
    }

    // ------------------------------------------------------------------ licence

    /**
     * The licence products of the editor, by the prefixes of their keys (as LicenseType reads
     * them). All are checked with the licence version of the licence folder.
     */
    internal fun licenseProducts(): List<LicenseManager2> {
        // This is the last name of the licence folder's path; for a folder "a/b/c" it is "c".
        val version = File(LicenseConfig.CUBISM_LICENSE_DIR).name
        // The order matters: checkLicense returns the first active product, so the trial, listed
        // last, is used only when no other product is active.
        return listOf(
            LicenseManager2(ProductType.BUSINESS_OR_INDIE, false, false, "CECC|CHCC", "business_or_indie", version, true, true),
            LicenseManager2(ProductType.PACK_BUSINESS_OR_INDIE, true, false, "PEAA|PHAA", "pack_business_or_indie", version, true, true),
            LicenseManager2(ProductType.EDUCATIONAL, false, false, "CEDT", "educational", version, true, true),
            LicenseManager2(ProductType.PROMOTIONAL, false, false, "CPCC", "promotional", version, true, true),
            LicenseManager2(ProductType.TRIAL, false, true, "CUCC", "trial", version, true, false)
        )
    }

    /**
     * The first product whose licence is active on this machine, or null. Any failure on the way
     * (the licence library, the files, the network) counts as not licensed.
     */
    internal fun checkLicense(): LicenseManager2? {
        val products = try {
            licenseProducts()
        } catch (t: Throwable) {
            // A failure to build the list counts as not licensed.
            AppLogger.warn("license check failed : ${t.message}")
            return null
        }
        for (product in products) {
            try {
                if (product.getStatus(true).isActive) return product
            } catch (t: Throwable) {
                // A failing product is logged, and the next one is tried.
                AppLogger.warn("license check failed : ${product.productType.name} : ${t.message}")
            }
        }
        return null
    }

    /**
     * Applies [license] (only an active one) to the licence state and, with a [pack], to the menus
     * and the title; without one the editor runs unlicensed (restricted menus).
     */
    internal fun applyLicense(license: LicenseManager2?, pack: com.telvifen.cubism.pack.CECompletePack?) {
        try {
            // The status is read again here. A licence that is no longer active, or a failure,
            // falls through to the unlicensed state below.
            if (license != null && license.getStatus().isActive) {
                LicenseManager.applyLicense(license, pack)
                return
            }
        } catch (t: Throwable) {
            AppLogger.warn("license could not be applied : ${t.message}")
        }
        LicenseManager.applyDeactivated(pack)
    }
}
