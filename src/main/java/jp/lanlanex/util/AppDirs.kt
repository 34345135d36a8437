package jp.lanlanex.util

import java.io.File
import java.util.Locale

/**
 * Where the application keeps its data, and the platform and locale facts that decide paths and
 * dialog layouts.
 */
object AppDirs {
    val instance get() = this

    /**
     * Without the os.name property every platform check below is false.
     */
    private val osName: String = System.getProperty("os.name") ?: ""

    /** The DATA_DIR system property, else "data" below the working directory, until set. */
    private var dataDir: File = File(System.getProperty("DATA_DIR") ?: "data")

    @JvmStatic
    fun getDataDir(): File = dataDir

    @JvmStatic
    fun getDataDirectory(): File = dataDir

    /** Called by ResourceUtils.setDataDir once the data folder of this version is known. */
    @JvmStatic
    fun setDataDir(dir: String) {
        // Only the field changes here. PropertyStore compares folders on its next access and
        // switches files then.
        dataDir = File(dir)
    }

    @JvmStatic
    fun isMac(): Boolean = osName.contains("Mac")

    @JvmStatic
    fun isMacOs(): Boolean = isMac()

    /** True where file paths begin with a drive (C:\ ...), that is on Windows. */
    @JvmStatic
    fun hasDriveRoots(): Boolean = osName.startsWith("Windows")

    /** macOS puts Cancel before OK in dialogs; other platforms put OK first. */
    @JvmStatic
    fun isCancelFirst(): Boolean = isMac()

    /** True when the program runs from compiled classes rather than from a packaged jar. */
    @JvmStatic
    fun isCodeEnabled(): Boolean {
        // Without a protection domain or code source this counts as packaged.
        val location = AppDirs::class.java.protectionDomain?.codeSource?.location ?: return false
        // Classes run from a folder have a file: location ending in '/'. A jar location ends with
        // the jar's name.
        return location.protocol == "file" && location.path.endsWith("/")
    }

    @JvmStatic
    fun isJapanese(): Boolean = Locale.getDefault().language == Locale.JAPANESE.language

    /** Any locale other than Japanese. */
    @JvmStatic
    fun isOverseas(): Boolean = !isJapanese()
}
