package com.telvifen.util

import java.awt.Desktop
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URL
import java.nio.channels.OverlappingFileLockException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * ファイルの存在確認・ロック確認・フォルダ表示などのユーティリティ
 */
object FileUtils {
    val instance get() = this

    /**
     * Daemon threads keep a hung check from holding the JVM open; a cached pool keeps it from
     * blocking later checks.
     */
    private val existsExecutor = Executors.newCachedThreadPool { r -> Thread(r, "FileUtils.exists").apply { isDaemon = true } }

    /**
     * Checks [file] for existence, giving up after [timeoutMillis] (a network drive that does not
     * answer). Null means the check timed out or failed.
     */
    fun exists(file: File, timeoutMillis: Long): Boolean? = try {
        // On timeout the task is not cancelled, and its thread may stay blocked.
        existsExecutor.submit<Boolean> { file.exists() }.get(timeoutMillis, TimeUnit.MILLISECONDS)
    } catch (e: Exception) {
        null
    }

    /**
     * Whether another holder keeps a lock on [file]; a folder counts as locked when one of its
     * files is. Null when the file cannot be opened to test it.
     */
    fun isLocked(file: File): Boolean? {
        // A missing file counts as not locked.
        if (!file.exists()) return false
        if (file.isDirectory) {
            val files = file.walkTopDown().filter { it.isFile }.toList()
            // A file that cannot be tested (null) counts as locked.
            if (files.any { isLocked(it) != false }) return true
            return false
        }
        return try {
            // Opening read-write fails for a read-only file, which gives null.
            RandomAccessFile(file, "rw").use { raf ->
                val lock = raf.channel.tryLock() ?: return true
                // A null from tryLock means another process holds the lock.
                lock.release()
                false
            }
        } catch (e: OverlappingFileLockException) {
            // Thrown when this JVM already holds a lock on the file.
            true
        } catch (e: IOException) {
            null
        }
    }

    fun toUrl(file: File): URL = file.toURI().toURL()

    /** [file] が選ばれていれば (null でなければ) [action] を呼ぶ */
    fun whenSelected(file: File?, action: (File) -> Unit) {
        if (file != null) action(file)
    }

    /** [file] がまだあれば [open] で開く */
    fun openFileDialog(file: File, open: (File) -> Unit) {
        if (file.exists()) open(file)
    }

    /**
     * Opens the folder of [file] in the system file manager; with [select], a file is shown
     * selected where the platform can do it.
     */
    fun openFolder(file: File, select: Boolean) {
        try {
            val desktop = Desktop.getDesktop()
            // When selecting is not supported, the folder is opened instead.
            if (select && file.isFile && desktop.isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
                desktop.browseFileDirectory(file)
            } else {
                desktop.open(if (file.isDirectory) file else file.absoluteFile.parentFile)
            }
        } catch (e: Exception) {
            // Failures are printed, not thrown.
            e.printStackTrace()
        }
    }
}
