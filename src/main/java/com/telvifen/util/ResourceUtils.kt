/*
 * A process-wide singleton that answers platform questions (OS, frontmost process, language,
 * screen size, double-click interval) and resolves the data, temp, app-base and app-data
 * directories. It also looks up classpath resources through a registered list of base classes.
 * Status messages go to a callback that the UI installs and fall back to the logger while none is
 * set. At startup, cleanVideoOutputLocks scans the video output cache in two passes: a read-only
 * pass finds stale lock files or scene folders, and after the user confirms, a second pass deletes
 * them. OS flags and the language are computed on first use and cached for the life of the
 * process.
 */
package com.telvifen.util

import app.text.Messages
import com.telvifen.cubism.pfutils.CubismPlatformUtils
import com.telvifen.type.CArrayList
import com.telvifen.type.CColor
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.util.log.AppLogger
import jp.lanlanex.util.AppDirs
import jp.lanlanex.util.UtilConfig
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.desktop.OpenFilesEvent
import java.io.File
import java.lang.management.ManagementFactory
import java.net.URL
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Locale
import javax.script.ScriptEngineManager
import javax.swing.JOptionPane
import res.Core_Res

object ResourceUtils {
    val instance get() = this
    /**
     * Kotlin runs init blocks and property initializers in textual order, so this activation
     * happens before any field below is set, on the first access to the object.
     */
    init {
        // Activatorを初期化する
        Activator.activate()
        UtilConfig.initFlag = false
    }

    private val dataDirProperty: String? = System.getProperty("DATA_DIR")
    /**
     * Without the DATA_DIR system property this is the relative path "data", resolved against the
     * process working directory each time getDataDir builds a File.
     */
    private var dataDir: String = dataDirProperty ?: "data"
    private fun createDefaultStatusColor(): CColor {
        // The colour is built from the current theme on every call, so the default status colour
        // follows theme changes.
        return CColor(FlatLaFCommon.getTheme().getStatusTextColor())
    }

    private val startTimeMillis = System.currentTimeMillis()

    /**
     * 経過時間を取得する
     * @return 開始からの経過時間 (ミリ秒)
     */
    fun elapsedMillis(): Long {
        // Measured from when the object was initialized, not from JVM start.
        return System.currentTimeMillis() - startTimeMillis
    }

    /**
     * 経過時間を取得する
     * @return 現在のナノ秒時間 (任意の時間からの時間なのでミリ秒と違い、数値の大小だけ比べられる)
     */
    fun currentNanoTime(): Long {
        return System.nanoTime()
    }

    /** 記録用の時刻 ([elapsedMillis]) */
    fun getTimestamp(): Long = elapsedMillis()

    /**
     * 現在のバージョンフォルダ名を取得する
     * @param mode アプリモード (EDITOR または VIEWER)
     * @return バージョンフォルダ名 (例: "Cubism5.3_Editor")
     */
    fun getCurrentVersionFolder(mode: AppMode): String {
        // The mode label follows an underscore, e.g. EDITOR gives a name ending in "_Editor".
        return "Cubism5.3_${mode.getLabel()}"
    }

    /**
     * 必要であれば複数のバージョンのフォルダから取得したいときに使う
     * @param mode アプリモード (EDITOR または VIEWER)
     * @return バージョンフォルダ名のリスト (新しい順)
     */
    fun getCompatibleVersionFolders(mode: AppMode): List<String> {
        // Entries are ordered from newest to oldest so a caller can take the first folder that
        // exists; the current version folder is not in this list.
        return listOf(
            "Cubism5.2_${mode.getLabel()}",
            "Cubism5.1_${mode.getLabel()}",
            "Cubism5_${mode.getLabel()}",
            "Cubism4.2_${mode.getLabel()}",
            "Cubism4_${mode.getLabel()}",
            "Cubism3_${mode.getLabel()}",
        )
    }

    fun currentVersionFolder(mode: AppMode): String = getCurrentVersionFolder(mode)

    fun compatibleVersionFolders(mode: AppMode): List<String> = getCompatibleVersionFolders(mode)

    /**
     * アプリモード (Editor / Viewer)
     */
    enum class AppMode(private val label: String) {
        EDITOR("Editor"),
        VIEWER("Viewer");

        fun getLabel(): String = label
    }

    fun isCodeEnabled(): Boolean = AppDirs.isCodeEnabled()

    private val isMacLazy: Lazy<Boolean> = lazy {
        // isTestMode reads testMode, which stays false unless changed, so outside test mode the
        // os.name check decides.
        if (isTestMode()) {
            true // テストモードの場合は強制的にmacとして扱う
        } else {
            val osName = System.getProperty("os.name")
            // A missing os.name property counts as not macOS.
            osName?.contains("Mac") ?: false
        }
    }

    val isMac: Boolean
        get() = isMacLazy.value

    fun getIsMac(): Boolean = isMac

    /** アプリのアイコンを OS が (アプリケーションバンドルから) 表示するか */
    val hasNativeAppIcon: Boolean
        get() = isMac

    /** OS の終了要求 (アプリケーションメニューの終了) を受け取れるか */
    val supportsQuitHandler: Boolean
        get() = Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_QUIT_HANDLER)

    /** 画面の使用可能な高さが 900px に満たないか */
    fun isSmallScreen(): Boolean =
        java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds.height < 900

    private val isAppleSiliconLazy: Lazy<Boolean> = lazy {
        // On a non-macOS system this is false without starting a process.
        if (isMac) {
            // sysctl machdep.cpu.brand_string -> "Apple M1 Pro" のように返る
            val pb = ProcessBuilder("sysctl", "-n", "machdep.cpu.brand_string")
            try {
                val process = pb.start()
                val result = process.inputReader().readLine()
                // True only when sysctl exits with 0 and its first output line, lowercased,
                // contains the checked prefix; a null line throws inside the try and yields false.
                process.waitFor() == 0 && result.lowercase().contains("apple m")
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        } else {
            false
        }
    }

    // macOS上でのみtrueになるフラグ
    val isMacFlagH: Boolean = isMac
    /**
     * These flags read isMac once during object initialization, which forces isMacLazy; they work
     * only because isMacLazy is declared above them, since a lazy delegate declared below would
     * still be null at this point.
     */
    val isMacFlagI: Boolean = isMac
    val isMacFlagJ: Boolean = isMac  // フロントモストプロセスの判定に使う
    val isMacFlagK: Boolean = isMac
    val isMacFlagL: Boolean = isMac
    val isMacFlagM: Boolean = isMac
    val isMacFlagN: Boolean = isMac
    val isMacFlagO: Boolean = isMac
    val isMacFlagP: Boolean = isMac

    private val macVersionSupportedLazy: Lazy<Boolean> = lazy {
        if (isMac) {
            val osVersion = System.getProperty("os.version")
            val supportedVersions = arrayOf("10.12", "10.13", "10.14", "10.15", "10.16", "11.0")

            // The match is by substring, e.g. an os.version of "10.15.7" contains "10.15" and
            // counts as supported.
            osVersion != null && supportedVersions.any { osVersion.contains(it) }
        } else {
            false
        }
    }

    private val windows10Lazy: Lazy<Boolean> = lazy {
        if (isTestMode()) {
            false
        } else {
            val osName = System.getProperty("os.name")
            osName?.contains("Windows 10") ?: false
        }
    }

    private val isWindowsLazyValue: Lazy<Boolean> = lazy {
        if (isTestMode()) {
            false // テストモードの場合は強制的にWindowsではない
        } else {
            val osName = System.getProperty("os.name")
            osName?.contains("Windows") ?: false
        }
    }

    private val isCiLazy: Lazy<Boolean> = lazy {
        // A non-blank JOB_NAME environment variable is taken to mean the process runs as a CI job.
        val jobName = System.getenv("JOB_NAME")
        !jobName.isNullOrBlank()
    }

    val isWindows: Boolean
        get() = isWindowsLazyValue.value

    /**
     * 機能の有効化フラグ
     */
    var isFeatureEnabled = false
        private set

    /**
     * The web pages the main window's tool bar opens (the market, the user survey): settings (their
     * addresses are not part of this code), empty by default; the market button shows only when its
     * address is set.
     */
    private fun nizimaPageUrl(): String = UUConfig.get("ResourceUtils.marketPage.url", "")
    private fun surveyPageUrl(): String = UUConfig.get("ResourceUtils.surveyPage.url", "")

    fun isNizimaEnabled(): Boolean = nizimaPageUrl().isNotEmpty()

    fun openNizimaPage() = openPage(nizimaPageUrl())

    fun openSurveyPage() = openPage(surveyPageUrl())

    private fun openPage(url: String) {
        // Because the page addresses default to empty, both open actions do nothing until a
        // setting supplies an address.
        if (url.isNotEmpty()) BrowserLauncher.open(url)
    }

    fun isAccessibilityEnabled() = CubismPlatformUtils.accessibilityEnabled()

    fun showAccessibilityPreference() = CubismPlatformUtils.showAccessibilityPreference()

    // ステータス表示コールバック

    private var statusTextVisualizer: ((message: String, color: CColor, durationFrame: Int) -> Unit)? =
        null

    private var statusTextVisualizerWithDetail: ((String, CColor, Int, String?) -> Unit)? = null

    /**
     * ファイルを開いた時のハンドラ. Macのみ有効
     */
    fun registerOpenFileHandler(handler: (File) -> Unit) {
        if (!isMac) {
            return // Mac以外では何もしない
        }
        // Desktop keeps a single open-file handler, so this call and registerOpenPathsHandler
        // replace each other, and the last one registered wins.
        Desktop.getDesktop().setOpenFileHandler { e -> handleOpenFiles(handler, e) }
    }


    // ステータス表示関数

    fun setStatusTextVisualizer(visualizer: ((message: String, color: CColor, durationFrame: Int) -> Unit)?) {
        statusTextVisualizer = visualizer
    }

    fun setStatusTextVisualizerWithDetail(visualizer: ((message: String, color: CColor, durationFrame: Int, detail: String?) -> Unit)?) {
        statusTextVisualizerWithDetail = visualizer
    }

    fun showStatus(
        message: String,
        color: CColor = createDefaultStatusColor(),
        durationFrame: Int = 5
    ) {
        // An exception thrown by the UI callback is printed rather than passed to the caller, so
        // reporting a status never breaks the operation that reports it.
        statusTextVisualizer?.let {
            try {
                it.invoke(message, color, durationFrame)
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
        } ?: run {
            AppLogger.info(message)
            AppLogger.debug("Status text statusTextVisualizer is not set.")
        }
    }

    fun showStatusWithDetail(message: String, color: CColor, durationFrame: Int, detail: String?) {
        // With no detail callback installed, the message goes only to the log, and the detail text
        // is dropped.
        statusTextVisualizerWithDetail?.invoke(message, color, durationFrame, detail) ?: run {
            AppLogger.info(message)
            AppLogger.debug("Status text statusTextVisualizer is not set.")
        }
    }

    fun setStatusTextForOperation(vararg parts: String) {
        // 2の倍数でないとエラーにする
        if (parts.size % 2 != 0) {
            AppLogger.error("Invalid number of elements for setStatusTextForOperation.")
            return
        }

        // 2つずつペアにして ":" と "," を間に挟む
        val combinedText = buildString {
            for (i in parts.indices step 2) {
                val key = parts[i]
                val value = parts[i + 1]

                if (i > 0) {
                    append(", ")
                }

                // keyかvalueどちらかが空文字ならキーと値の通常区切りに使う ":" をつけない
                if (key == "" || value == "") {
                    append("$key$value")
                } else {
                    append("$key: $value")
                }
            }
        }

        showStatus(combinedText)
    }


    fun revealInFileManager(
        file: File,
        openCurrentIfNotExist: Boolean = false,
        afterIfNotExist: Boolean = false
    ) {
        // With openCurrentIfNotExist the file manager is always opened. Otherwise it is opened
        // only when the folder name is missing or not usable.
        if (openCurrentIfNotExist) {
            openInExplorer(file, afterIfNotExist)
        } else {
            try {
                val fileName = if (file.isFile) {
                    file.parentFile?.name
                } else {
                    file.name
                }

                // isUsableResource is false on every non-Windows system, so there this branch
                // always opens the file manager.
                if (fileName == null || !isUsableResource(fileName)) {
                    // フォルダ名が取れないか使用不可の場合はエクスプローラで開く
                    openInExplorer(file, afterIfNotExist)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    private fun openInExplorer(file: File, afterIfNotExist: Boolean) {
        var targetFile = file
        // With afterIfNotExist, a missing file falls back to its parent folder; if there is no
        // parent, the missing file itself is kept.
        if (afterIfNotExist && !file.exists()) {
            targetFile = file.parentFile ?: targetFile
        }
        var targetDir = targetFile
        if (!targetFile.isDirectory) {
            targetDir = targetFile.parentFile
        }

        // On macOS the directory is opened, not the file, so a file reveals its containing folder
        // without being selected.
        if (AppDirs.isMac()) {
            // macの場合は/usr/bin/openでフォルダを開く
            val path = targetDir.canonicalPath
            println("open explorer $path\t\t\t\t\t\t@@UtRuntime")
            Runtime.getRuntime()
                .exec(arrayOf("/usr/bin/open", path))

            return
        }

        val path = targetFile.canonicalPath

        // On other systems a directory is opened directly, and a file is shown selected in its
        // folder through the "/select," argument.
        if (targetFile.isDirectory) {
            Runtime.getRuntime()
                .exec(arrayOf("explorer", path))
        } else {
            // ファイルの場合は、ファイルを選択した状態でのエクスプローラをオープン
            Runtime.getRuntime()
                .exec(arrayOf("explorer", "/select,", path))

        }

    }

    fun isUsableResource(fileName: String): Boolean {
        return if (isWindows) WindowsSupport.isUsableResource(fileName) else false
    }

    fun findResource(resourcePath: String): URL? {
        // This fails even when Core_Res would have found the resource, so at least one base class
        // must be registered at startup before any lookup.
        if (resourceBaseClasses.isEmpty()) {
            AppLogger.error("====================================================================================")
            AppLogger.error(Messages.translate("  リソース検索パスが適切に設定されていません "))
            AppLogger.error(Messages.translate("  起動直後に検索パスを設定して下さい"))
            AppLogger.error("  UUSystem.resourceBaseClasses += SomeClass")
            AppLogger.error("====================================================================================")
            throw IllegalStateException()
        }

        // Core_Res is searched first; after that the base classes are tried in the order they were
        // added.
        Core_Res.getResourceOrNull(resourcePath)?.let { return it }
        for (clazz in resourceBaseClasses) {
            // Returns at the first base class whose lookup yields a URL and continues past null
            // ones.
            return clazz.getResource(resourcePath) ?: continue
        }

        return null
    }

    private val resourceBaseClasses: CArrayList<Class<*>> = CArrayList()

    /**
     * Returns the live list, not a copy; callers register base classes by adding to it, as the
     * error text in findResource shows.
     */
    fun getResourceBaseClasses(): CArrayList<Class<*>> {
        return resourceBaseClasses
    }

    /**
     * データディレクトリを取得する
     */
    fun getDataDir(): File {
        return File(dataDir)
    }

    /**
     * DATA_DIRを設定する
     */
    fun setDataDir(dir: String) {
        dataDir = dir
        // Keeps AppDirs pointed at the same directory as this object, so both report one data
        // directory.
        AppDirs.setDataDir(dir)
    }

    fun getTempDir(): File {
        return File(getDataDir(), ".tmp")
    }

    val tempDir: File
        @JvmName("tempDirValue") get() = getTempDir()

    /**
     * Cubismアプリケーションのベースディレクトリを取得する。
     */
    fun getAppBaseDir(): File {
        // In development mode the working directory is the base. Otherwise it is two levels above
        // the code location, e.g. a jar at /app/lib/x.jar gives /app.
        val path = if (DevMode.getCubismDevelopment()) {
            System.getProperty("user.dir")
        } else {
            Paths.get(this.javaClass.protectionDomain.codeSource.location.toURI()).parent.parent.toString()
        }

        return File(path)
    }

    /**
     * ホームダイアログのリソースが入っているフォルダを取得する
     */
    fun getHomeDialogDir(): File {
        return File(getDataDir(), "homeDialog")
    }

    /**
     * 動画出力用フォルダに残っている既存のロックファイルをクリーンアップする
     */
    fun cleanVideoOutputLocks() {
        val videoCacheDir = File(getTempDir(), "video_output")
        // Returns early when the cache folder is missing or empty, so no dialog is shown and no
        // scan runs.
        if (!videoCacheDir.exists() || !videoCacheDir.isDirectory) {
            return // フォルダがない場合終了
        } else if (videoCacheDir.listFiles().isEmpty()) {
            return // フォルダ内が空の場合は終了
        }

        val lockExtension = ".lock"
        try {
            val cacheFiles = videoCacheDir.listFiles()!!
            // Starts as every entry of the cache folder. The first pass removes each scene folder
            // it finishes with nothing to clean, so the delete pass revisits only the folder that
            // triggered the prompt and those after it.
            val remaining = cacheFiles
                .toMutableList()
            if (scanCacheFolders(
                    cacheFiles,
                    lockExtension = lockExtension,
                    ::findUnusedCacheFile,
                    remaining,
                    clean = false
                )
            ) {
                // Deletion happens only after the user confirms in the dialog; Cancel leaves every
                // cache file in place.
                if (JOptionPane.showConfirmDialog(
                        GuiUtils.getTopWindow(),
                        Messages.message("COR3-0340"),
                        Messages.message("CUBI-0003"),
                        JOptionPane.OK_CANCEL_OPTION
                    ) == JOptionPane.OK_OPTION
                ) {
                    SwingTaskRunner.runSynchronously { callback ->
                        callback.setCancelable(true)
                        callback.setIndeterminate(false)
                        callback.setMessage(Messages.message("COR3-0341"))

                        // cleanCacheFile always returns false, so this pass never stops early and
                        // works through every remaining folder.
                        scanCacheFolders(
                            remaining.toTypedArray(),
                            lockExtension = lockExtension,
                            ::cleanCacheFile,
                            null,
                            clean = true
                        )
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun scanCacheFolders(
        array: Array<File>,
        lockExtension: String,
        check: (file: File, lockExtension: String, cacheType: CACHE_TYPE) -> Boolean,
        remaining: MutableList<File>?,
        clean: Boolean
    ): Boolean {
        // Returns true as soon as check returns true or, outside clean mode, as soon as an empty
        // scene folder is found; it returns false when nothing qualifies.
        array.forEach { sceneFolder ->
            if (sceneFolder.isDirectory) {
                // シーン名のフォルダを確認
                for (childFile in sceneFolder.listFiles()) {
                    val cacheType =
                        if (childFile.isDirectory) {
                            // フォルダの場合は、シーンのキャッシュ
                            CACHE_TYPE.SCENE_FOLDER
                        } else if (childFile.name.endsWith(lockExtension)) {
                            // ロックファイル
                            CACHE_TYPE.LOCK_FILE
                        } else {
                            // その他のファイル
                            CACHE_TYPE.OTHERS
                        }

                    // The first child that is neither a folder nor a lock file stops the scan of
                    // that scene folder; its later children are not checked.
                    if (cacheType != CACHE_TYPE.OTHERS) {
                        if (check(childFile, lockExtension, cacheType)) return true
                    } else {
                        break // その他のファイルが見つかった場合は打ち切り
                    }
                }

                // This runs after the children were handled, so in clean mode a scene folder
                // emptied by cleanCacheFile is deleted in the same pass.
                if (sceneFolder.list().isEmpty()) {
                    if (clean) {
                        FileUtil.delete(sceneFolder)
                    } else {
                        return true
                    }
                } else {
                    remaining?.remove(sceneFolder)
                }
            }
        }

        return false
    }

    private fun findUnusedCacheFile(
        file: File,
        lockExtension: String,
        cacheType: CACHE_TYPE
    ): Boolean {
        if (cacheType == CACHE_TYPE.SCENE_FOLDER) {
            // ディレクトリの場合は、対応するロックファイルを確認
            val lockFile = File(file.parent, file.name + lockExtension)
            // A scene folder is unused when its sibling "<name>.lock" is missing or reported
            // unlocked; only an explicit false from isLocked counts as unlocked.
            if (!lockFile.exists() || FileUtils.isLocked(lockFile) == false) {
                return true
            }
        } else {
            if (FileUtils.isLocked(file) == false) {
                return true
            }
        }
        return false
    }

    private fun cleanCacheFile(
        file: File,
        lockExtension: String,
        cacheType: CACHE_TYPE
    ): Boolean {
        if (cacheType == CACHE_TYPE.SCENE_FOLDER) {
            val lockFile = File(file.parent, file.name + lockExtension)
            if (!lockFile.exists()) {
                // ロックファイルが存在しないシーンフォルダは削除
                FileUtil.delete(file)
            }
        } else {
            if (FileUtils.isLocked(file) == false) {
                // The scene name is the text before the first ".lock", e.g. "sceneA.lock" gives
                // the folder "sceneA" in the same directory.
                val sceneName = file.name.substringBefore(lockExtension)
                val sceneFolder = File(file.parent, sceneName)
                // The lock file's content is read as the path of a further cache directory, which
                // is deleted only if it exists and is not locked.
                val cacheDir = file.readText()
                if (Files.exists(Paths.get(cacheDir))) {
                    val cacheDirFile = File(cacheDir)
                    if (FileUtils.isLocked(cacheDirFile) == false) {
                        // ロックファイルに書かれたパスも削除
                        FileUtil.delete(cacheDirFile)
                    }
                }

                // ロックファイルを削除
                FileUtil.delete(file)

                if (sceneFolder.exists()) {
                    // ロックファイルに対応するシーンフォルダも削除
                    FileUtil.delete(sceneFolder)
                }
            }
        }

        return false
    }

    val appDataDir: String
        @JvmName("appDataDirValue") get() = getAppDataDir()

    fun getAppDataDir(): String {
        try {
            // On macOS this is the Library folder in the user's home. On other systems it is the
            // APPDATA environment variable.
            val appData: File = if (AppDirs.isMac()) {
                File(System.getProperty("user.home") + "/Library")
            } else {
                // If APPDATA is unset, the File constructor throws NullPointerException, which the
                // RuntimeException handler turns into the temp directory.
                File(System.getenv("APPDATA"))
            }
            // A resolved directory that does not exist also falls back to java.io.tmpdir, so
            // callers always get a path string.
            return if (!appData.exists()) {
                System.err.println("Application Directory is not found : " + appData.absolutePath)
                System.getProperty("java.io.tmpdir")
            } else {
                appData.absolutePath
            }
        } catch (e: RuntimeException) {
            e.printStackTrace()
            return System.getProperty("java.io.tmpdir")
        }
    }


    /**
     * 現在フォーカスを持っているプロセスがCubismかどうかを調べる
     */
    fun isFrontmostProcess(): Boolean {
        // On systems other than Windows and macOS this is always false.
        return if (isWindows) {
            WindowsSupport.isFrontmostProcess()
        } else if (isMacFlagJ) {
            isCurrentProcessFrontmost()
        } else {
            false
        }
    }

    fun isCurrentProcessFrontmost(): Boolean {
        if (!isMac) {
            return false
        }

        val script =
            "tell application \"System Events\"\n\tunix id of application processes whose frontmost is true\nend tell"

        return try {
            // 現在のプロセスIDを取得
            val jvmName = ManagementFactory.getRuntimeMXBean()?.name ?: return false
            // The runtime name has the form "pid@host", e.g. "12345@host" gives "12345"; an empty
            // part before the "@" makes the result false.
            val myPid = jvmName.split("@")[0]
            if (myPid.isBlank()) {
                return false
            }

            // フロントモストアプリのPIDを取得
            val engine = ScriptEngineManager().getEngineByName("AppleScript") ?: return false
            val result = engine.eval(script)
            val frontmostPid = result?.toString() ?: return false
            // The engine's result may be wrapped in brackets or braces, e.g. "[12345]" becomes
            // "12345" before the string comparison with this process's id.
            val pidText = frontmostPid.removeSurrounding("[", "]").removeSurrounding("{", "}")
            if (pidText.isBlank()) {
                return false
            }
            myPid == pidText
        } catch (e: Throwable) {
            e.printStackTrace()
            false
        }
    }

    /**
     * グローバルなダブルクリックのインターバルをミリ秒で返す
     */
    fun getDoubleClickInterval(): Int {
        return try {
            val windowsDoubleClickInterval = Toolkit.getDefaultToolkit()
                .getDesktopProperty("awt.multiClickInterval")
            // If the desktop property lookup fails with a NullPointerException, 500 ms is used
            // instead.
            Integer.parseInt(windowsDoubleClickInterval.toString())
        } catch (e: NullPointerException) {
            500
        }
    }

    // 現在の言語を取得する
    fun getLanguage(): Language {
        // The language is detected from the default locale on the first query and then cached, so
        // a later change of the default locale is not picked up.
        if (language == Language.NOT_INIT) detectLanguage()
        return language
    }

    // 現在の言語が日本語かどうか
    val isJapanese: Boolean
        get() {
            if (language == Language.NOT_INIT) detectLanguage()
            return language == Language.JA
        }

    // 現在の言語が英語かどうか
    val isEnglish: Boolean
        get() {
            if (language == Language.NOT_INIT) detectLanguage()
            return language == Language.EN
        }
    val isChinese: Boolean
        get() {
            if (language == Language.NOT_INIT) detectLanguage()
            return language == Language.ZH
        }
    val isKorean: Boolean
        get() {
            if (language == Language.NOT_INIT) detectLanguage()
            return language == Language.KO
        }

    private enum class CACHE_TYPE {
        SCENE_FOLDER,
        LOCK_FILE,
        OTHERS
    }

    enum class Language {
        JA,
        EN,
        ZH,
        KO,
        NOT_INIT
    }
    private var language = Language.NOT_INIT
    private var testMode: Boolean = false

    private fun detectLanguage()
    {
        // Only the ja, zh and ko language codes are recognized; every other locale, e.g. "fr",
        // maps to EN.
        language =
            if (Locale.getDefault().language == "ja") Language.JA
            else if (Locale.getDefault().language == "zh") Language.ZH
            else if (Locale.getDefault().language == "ko") Language.KO
            else Language.EN
    }

    private fun handleOpenFiles(handler: (File) -> Unit, e: OpenFilesEvent) {
        // 最初の1つだけハンドラに渡す
        val file = e.files.firstOrNull()
        if (file != null) handler(file)
    }

    /**
     * テストモードかどうかを返す
     */
    @JvmStatic
    fun isTestMode(): Boolean {
        return testMode
    }


    /** The look and feel does not press the focused button on Enter (only on space). */
    fun needsEnterKeyWorkaround(): Boolean {
        // Without a focus InputMap for buttons, the workaround is assumed to be needed and this
        // returns true.
        val map = javax.swing.UIManager.get("Button.focusInputMap") as? javax.swing.InputMap ?: return true
        return map.get(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ENTER, 0)) == null
    }

    /** 最後に [updateTime] を呼んだときの [elapsedMillis]（描画フレームの時刻） */
    var frameMillis: Long = 0L
        private set

    /** 描画フレームの時刻 [frameMillis] を今にする */
    fun updateTime() {
        // Taking one time per frame gives every reader in that frame the same value, unlike
        // calling elapsedMillis repeatedly.
        frameMillis = elapsedMillis()
    }

    /**
     * ファイルを開いた時のハンドラ. Macのみ有効. [handler] gets the paths of all the files opened at once.
     */
    fun registerOpenPathsHandler(handler: (List<String>) -> Unit) {
        if (!isMac) {
            return // Mac以外では何もしない
        }
        // Each file becomes its path string, in event order, and the handler gets the whole list
        // in one call.
        Desktop.getDesktop().setOpenFileHandler { e -> handler(e.files.map { it.path }) }
    }
}
