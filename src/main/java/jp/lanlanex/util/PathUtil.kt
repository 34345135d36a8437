package jp.lanlanex.util

import java.io.File

/**
 * Path helpers for relinking moved files.
 */
object PathUtil {
    /**
     * findFile below returns the containing folder; a root path, having no parent, gives itself.
     */
    val instance get() = this

    /** The folder that holds [file] (its absolute parent). */
    fun findFile(file: File): File = file.absoluteFile.parentFile ?: file.absoluteFile

    /** The extension of the file name without its dot, "" for none. */
    fun getExtension(file: File): String = FileUtil.getExtension(file, false)
}
