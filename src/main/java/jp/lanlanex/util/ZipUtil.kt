package jp.lanlanex.util

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Unpacks zip archives (the motion sets bundled as resources).
 */
object ZipUtil {
    val instance get() = this

    /**
     * Unpacks the zip read from [input] into [dir] and closes the stream. Existing files are
     * replaced only with [overwrite]. Entries that would land outside [dir] are refused.
     */
    @Throws(IOException::class)
    fun extract(input: InputStream, dir: File, overwrite: Boolean) {
        val root = dir.canonicalFile
        ZipInputStream(input).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                // The canonical form resolves ".." so the check below compares where the file
                // really lands.
                val target = File(root, entry.name).canonicalFile
                // The separator is appended so that a sibling such as "dir2" does not pass as
                // inside "dir"; an entry naming the root itself is refused as well.
                if (!target.path.startsWith(root.path + File.separator)) {
                    throw IOException("zip entry outside the target folder : " + entry.name)
                }
                if (entry.isDirectory) {
                    target.mkdirs()
                } else if (overwrite || !target.exists()) {
                    target.parentFile?.mkdirs()
                    target.outputStream().use { zip.copyTo(it) }
                }
                // Entries already present are skipped without overwrite, but each is still closed
                // so the stream moves on to the next one.
                zip.closeEntry()
            }
        }
    }
}
