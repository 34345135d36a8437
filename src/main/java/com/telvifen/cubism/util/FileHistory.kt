/*
 * Reads and saves two file history counts in UUConfig, and the setters clamp negative values to
 * zero.
 */
package com.telvifen.cubism.util

import com.telvifen.util.UUConfig

/**
 * ファイル履歴の設定 (最近使ったファイルの数、保存時のバックアップの数)。
 */
object FileHistory {
    private const val RECENT_FILE_LIMIT_KEY = "FileHistory.recentFileLimit"
    private const val BACKUP_COUNT_KEY = "FileHistory.backupCount"

    fun getRecentFileLimit(): Int = UUConfig.get(RECENT_FILE_LIMIT_KEY, 20)

    fun setRecentFileLimit(limit: Int) {
        // A limit of -5 is stored as 0.
        UUConfig.set(RECENT_FILE_LIMIT_KEY, limit.coerceAtLeast(0))
    }

    fun getBackupCount(): Int = UUConfig.get(BACKUP_COUNT_KEY, 3)

    fun setBackupCount(count: Int) {
        UUConfig.set(BACKUP_COUNT_KEY, count.coerceAtLeast(0))
    }
}
