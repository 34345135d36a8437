/*
 * Pairs a watched file with its WatchKey and a callback that receives this entry and a
 * WatchEventType. stopWatching logs a trace line and then passes the entry to FileWatcher.remove.
 */
package com.telvifen.util.image2

import com.telvifen.util.log.AppLogger
import java.io.File
import java.nio.file.Path
import java.nio.file.WatchKey

/** [FileWatchEntry] は、[FileWatcher] が監視対象の [Path] を感知した際に呼ばれるコールバック関数を関連付けるためのクラスです。*/
class FileWatchEntry internal constructor(
    private val path: Path,
    val file: File,
    val key: WatchKey,
    val callback: (FileWatchEntry, WatchEventType) -> Unit
) {
    /** この [FileWatchEntry] の監視を終了します。 */
    fun stopWatching() {
        AppLogger.trace("##stop watching## : ${file.absolutePath}")
        FileWatcher.remove(this)
    }

    override fun toString(): String {
        return "FileWatchEntry[ $path / ${file.name} ]"
    }

}
