package com.telvifen.util

import java.io.File

/**
 * キャッシュフォルダの後片付け ([ResourceUtils] のキャッシュ整理と同じ規則)
 */
object UUSystem {
    enum class CACHE_TYPE {
        SCENE_FOLDER, LOCK_FILE, OTHERS
    }

    /**
     * Deletes a leftover cache entry: a scene folder without its lock file, or an unlocked lock
     * file together with the cache folder written in it and its scene folder. Returns whether
     * something was deleted.
     */
    fun deleteUnusedCacheFile(file: File, lockExtension: String, cacheType: CACHE_TYPE): Boolean {
        when (cacheType) {
            CACHE_TYPE.SCENE_FOLDER -> {
                // A scene folder whose lock file still exists is in use and is kept.
                if (File(file.parent, file.name + lockExtension).exists()) return false
                return FileUtil.delete(file)
            }
            CACHE_TYPE.LOCK_FILE -> {
                // Only a lock file reported as not locked (false) is removed. true or null keeps
                // it.
                if (FileUtils.isLocked(file) != false) return false
                // The content of the lock file is the path of its cache folder.
                val cacheDir = File(file.readText())
                if (cacheDir.exists() && FileUtils.isLocked(cacheDir) == false) FileUtil.delete(cacheDir)
                // The scene folder is the lock file's name without [lockExtension]. Example:
                // "a.lock" gives "a".
                val sceneFolder = File(file.parent, file.name.substringBefore(lockExtension))
                if (sceneFolder.exists()) FileUtil.delete(sceneFolder)
                return FileUtil.delete(file)
            }
            CACHE_TYPE.OTHERS -> return false
        }
    }
}
