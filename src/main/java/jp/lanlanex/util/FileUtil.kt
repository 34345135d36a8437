package jp.lanlanex.util

import java.io.File
import java.io.IOException
import java.nio.file.InvalidPathException
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.Files

/**
 * File helpers of the framework: folders, extensions, reading and moving files.
 */
object FileUtil {
    val instance get() = this

    /** Formats written without an alpha channel. */
    private val OPAQUE_EXTENSIONS = setOf("jpg", "jpeg", "bmp")

    /** Creates the folder that will hold [file], with any missing parents. */
    @JvmStatic
    fun makeParentDirectory(file: File) {
        // Through absoluteFile a bare name such as "a.txt" still has a parent: the working
        // directory.
        file.absoluteFile.parentFile?.mkdirs()
    }

    /** Readies [file] to be written: its folder is created. */
    @JvmStatic
    fun prepareForWrite(file: File) = makeParentDirectory(file)

    @JvmStatic
    fun prepareFile(file: File) = makeParentDirectory(file)

    /** Makes sure the folder for [file] exists. */
    @JvmStatic
    fun ensureDirectory(file: File) = makeParentDirectory(file)

    /** Creates the folder [dir] with any missing parents. */
    @JvmStatic
    fun makeDirectory(dir: File) {
        dir.mkdirs()
    }

    @JvmStatic
    fun ensureExists(dir: File) {
        if (!dir.exists()) dir.mkdirs()
    }

    /** Deletes the file, or the folder with everything in it. */
    @JvmStatic
    fun deleteRecursively(file: File): Boolean = file.deleteRecursively()

    /** The files of [dir] whose names end with [extension] (".mtn"), sorted by name. */
    @JvmStatic
    fun filesWithExtension(dir: File, extension: String): List<File> =
        (dir.listFiles() ?: emptyArray()).filter { it.isFile && hasExtension(it.name, extension) }.sortedBy { it.name }

    /** True when [fileName] ends with the extension, with or without its dot, in any case. */
    @JvmStatic
    fun hasExtension(fileName: String, extension: String): Boolean {
        // With the dot added, "mtn" matches "a.mtn" but not "amtn".
        val ext = if (extension.startsWith(".")) extension else ".$extension"
        return fileName.lowercase().endsWith(ext.lowercase())
    }

    /** The file's extension, lower-case, with a leading dot when [withDot]; "" for none. */
    @JvmStatic
    fun getExtension(file: File, withDot: Boolean): String {
        val name = file.name
        val dot = name.lastIndexOf('.')
        // No dot, only a leading dot (".hidden") or a trailing dot ("a.") all give "".
        if (dot <= 0 || dot == name.length - 1) return ""
        // Only the last part counts: "x.tar.GZ" gives "gz", or ".gz" with the dot.
        return name.substring(if (withDot) dot else dot + 1).lowercase()
    }

    /** True for image formats that keep no alpha (JPEG, BMP). */
    @JvmStatic
    fun isOpaqueFormat(file: File): Boolean = getExtension(file, false) in OPAQUE_EXTENSIONS

    @JvmStatic
    @Throws(IOException::class)
    fun readBytes(file: File): ByteArray = file.readBytes()

    /** The file's text, read as UTF-8. */
    @JvmStatic
    @Throws(IOException::class)
    fun readText(file: File): String = file.readText(Charsets.UTF_8)

    /** Moves [src] to [dst], replacing it; false when there is no source or the move fails. */
    @JvmStatic
    fun moveFile(src: File?, dst: File): Boolean {
        // A missing source returns false and leaves dst untouched.
        if (src == null || !src.exists()) return false
        return try {
            // Files.move fails when the target folder is missing, so it is created first.
            makeParentDirectory(dst)
            // REPLACE_EXISTING overwrites dst; without it an existing target would throw.
            Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING)
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    /** True for a path that can be used as it is: not blank, printable ASCII only, and well formed. */
    @JvmStatic
    fun isValidPath(path: String?): Boolean {
        // Non-ASCII characters are refused even where the platform would accept them.
        if (path.isNullOrBlank() || !path.all { it in ' '..'~' }) return false
        return try {
            // Paths.get throws for characters the platform forbids, e.g. '*' or '?' on Windows. On
            // Unix-like systems every path that reaches here passes.
            Paths.get(path)
            true
        } catch (e: InvalidPathException) {
            false
        }
    }
}
