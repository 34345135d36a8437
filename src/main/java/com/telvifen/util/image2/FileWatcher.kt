/*
 * Watches files for create, delete and modify events by registering each file's directory with one
 * shared java.nio WatchService and passing events to per-file callbacks. add canonicalizes the
 * file, reuses or registers a WatchKey for its directory, counts the entries sharing that key, and
 * indexes the entry by the file's absolute path. remove undoes those steps and cancels the key
 * when its last entry goes. A daemon thread started on first registration blocks in watchLoop,
 * maps each event back to a file through pathByKey, and dispatchEvent schedules the matching
 * callbacks through UiThreads. The maps are guarded by this object's monitor, which the watch
 * thread also takes for short lookups.
 */
package com.telvifen.util.image2

import com.telvifen.util.DebugUtil
import com.telvifen.util.UiThreads
import com.telvifen.util.log.AppLogger
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchEvent
import java.nio.file.WatchKey
import java.nio.file.WatchService

object FileWatcher {
    private var watchService: WatchService? = null
    private var watchThread: Thread? = null

    /**
     * keyByPath and pathByKey are inverse maps between a watched directory's path string and its
     * key. add, remove and the failed-reset branch of watchLoop keep them in step.
     */
    private val keyByPath = HashMap<String, WatchKey>()
    private val pathByKey = HashMap<WatchKey, String>()

    // number of entries sharing each watch key
    private val refCountByKey = HashMap<WatchKey, Int>()

    private val watchers = ArrayList<FileWatchEntry>()

    /**
     * Keyed by the canonical file's absolute path, so entries for the same file share one list.
     * dispatchEvent finds its targets here.
     */
    private val watchersByPath = HashMap<String, ArrayList<FileWatchEntry>>()

    @Synchronized
    fun add(
        file: File,
        callback: (entry: FileWatchEntry, eventType: WatchEventType) -> Unit,
    ): FileWatchEntry? {
        try {
            val cfile = file.canonicalFile
            // A directory is watched itself. Any other file, including one that does not exist
            // yet, has its parent watched, so /a/b.png watches /a. A null parent throws, and add
            // returns null.
            val dirfile = if (cfile.isDirectory) cfile else cfile.parentFile.canonicalFile
            val path = dirfile.toPath()
            DebugUtil.assertError(path.toString() == dirfile.toString())

            val key = keyByPath[path.toString()] ?: run {
                // register returns null on failure, so the !! throws and the catch below makes add
                // return null.
                val key = register(path)!!
                keyByPath[path.toString()] = key
                pathByKey[key] = path.toString()
                key
            }

            // For example, a second file in an already watched directory raises the shared count
            // from 1 to 2.
            val oldRefCount = refCountByKey.getOrDefault(key, 0)
            refCountByKey[key] = oldRefCount + 1

            val watchEntry = FileWatchEntry(path, cfile, key, callback)
            watchers.add(watchEntry)

            if (!watchersByPath.containsKey(cfile.absolutePath)) {
                watchersByPath[cfile.absolutePath] = ArrayList()
            }
            val entriesByPath = watchersByPath[cfile.absolutePath]!!
            entriesByPath.add(watchEntry)
            AppLogger.instance.trace("FileWatcherImpl add SUCCESS : $file")
            return watchEntry
        } catch (e: Throwable) {
            e.printStackTrace()
            AppLogger.instance.trace("FileWatcherImpl add FAILED : $file")
            return null
        }
    }

    @Synchronized
    fun remove(entry: FileWatchEntry) {
        val key = entry.key
        val path = entry.file.absolutePath

        watchers.remove(entry)

        watchersByPath[path]?.also {
            it.remove(entry)
            if (it.size == 0) {
                watchersByPath.remove(path)
            }
        }

        // Only the last entry of a key cancels it and clears both path maps, so the next add for
        // that directory registers a new key.
        val refCount = refCountByKey.getOrDefault(key, 0)
        if (refCount == 1) {
            val p = pathByKey[key]
            pathByKey.remove(key)
            keyByPath.remove(p)
            refCountByKey[key] = 0
            key.cancel()
        } else {
            refCountByKey[key] = refCount - 1
        }
    }

    private fun register(path: Path): WatchKey? {
        try {
            // Created lazily on the first registration and reused for every later directory.
            if (watchService == null) {
                watchService = FileSystems.getDefault().newWatchService()
            }
            val watchService = watchService!!

            val kinds: Array<WatchEvent.Kind<*>> = arrayOf(
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_DELETE,
                StandardWatchEventKinds.ENTRY_MODIFY,
            )
            val key = path.register(watchService, *kinds)

            val thread = watchThread
            // A new thread starts only when none exists or the previous one has ended, for example
            // after watchLoop left through its catch.
            if (thread == null || !thread.isAlive) {
                watchThread = object : Thread() {
                    override fun run() {
                        watchLoop(watchService)
                    }
                }.also {
                    // As a daemon, this thread does not keep the JVM alive.
                    it.isDaemon = true
                    it.start()
                }
            }

            return key
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    private fun watchLoop(watchService: WatchService) {
        try {
            while (true) {
                // take blocks until a key has events. If it throws, the loop ends in the catch and
                // register starts a new thread on the next registration.
                val key = watchService.take()!!
                var eventType: WatchEventType? = null
                for (event in key.pollEvents()) {
                    when (event.kind()) {
                        StandardWatchEventKinds.OVERFLOW -> {
                            eventType = WatchEventType.NOT_SUPPORTED
                        }
                        StandardWatchEventKinds.ENTRY_CREATE -> {
                            eventType = WatchEventType.CREATED
                        }
                        StandardWatchEventKinds.ENTRY_DELETE -> {
                            eventType = WatchEventType.DELETED
                        }
                        StandardWatchEventKinds.ENTRY_MODIFY -> {
                            eventType = WatchEventType.MODIFIED
                        }
                        else -> {
                            eventType = WatchEventType.NOT_SUPPORTED
                        }
                    }

                    // OVERFLOW events carry no file path, so they are not dispatched.
                    if (eventType != WatchEventType.NOT_SUPPORTED) {
                        val pathfile = event.context() as Path
                        // Read under the lock because add and remove change the map from other
                        // threads.
                        val watchPath = synchronized(this) { pathByKey[key] }
                        assert(watchPath != null) { "assert : $eventType" }
                        // The event context is relative to the watched directory, so it is joined
                        // to that directory to form the full file.
                        val file = File(watchPath, pathfile.toString())
                        dispatchEvent(eventType, file)
                    }
                }
                // The key must be reset to deliver further events. A false result means it is no
                // longer valid, so its mappings are dropped. The two-argument remove leaves
                // keyByPath alone if the path now maps to a newer key.
                if (!key.reset()) {
                    AppLogger.instance.error("### watch loop breaked!! ###")
                    synchronized(this) {
                        pathByKey.remove(key)?.let { keyByPath.remove(it, key) }
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            AppLogger.instance.error("### watch thread finished!! ###")
        }
    }

    private fun dispatchEvent(eventType: WatchEventType, file: File) {
        val path = file.canonicalFile.absolutePath
        // Copied under the lock, so callbacks run on other threads can call add or remove while
        // this list is iterated.
        val list = synchronized(this) { watchersByPath[path]?.toList() }
        AppLogger.instance.trace("file $eventType : $file")
        if (list != null) {
            list.forEach { entry: FileWatchEntry ->
                try {
                    if (entry.file.absolutePath == path) {
                        // The key combines the file and the entry's hash. Repeated events for the
                        // same file and entry therefore pass the same key to invokeLaterOnce.
                        val invokeKey = "invokeKey$file${entry.hashCode()}"
                        UiThreads.instance.invokeLaterOnce(100, invokeKey, true) {
                            try {
                                // Exceptions from a callback are caught here so they do not escape
                                // into the scheduled task.
                                entry.callback(entry, eventType)
                            } catch (e: Throwable) {
                                e.printStackTrace()
                            }
                        }
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }
}
