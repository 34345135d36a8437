package jp.lanlanex.movie.quicktime

import java.io.File

/** Whether QuickTime can be used here, and which files are QuickTime movies. */
object QuickTime {
    val instance get() = this

    private val QUICKTIME_EXTENSIONS = setOf("mov", "qt")

    /** True when the QuickTime for Java classes are present. */
    fun isSupported(): Boolean = try {
        // false: the class is only looked up; its static setup is not run.
        Class.forName("quicktime.QTSession", false, QuickTime::class.java.classLoader)
        true
    } catch (e: ClassNotFoundException) {
        false
    } catch (e: LinkageError) {
        false
    }

    /** Whether [file] is a QuickTime movie, by its extension. */
    fun isQuickTimeFile(file: File?): Boolean =
        file != null && file.extension.lowercase() in QUICKTIME_EXTENSIONS
}
