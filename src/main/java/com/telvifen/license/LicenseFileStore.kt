/*
 * Places licence files in the application data directory, writes and deletes them, checks the
 * shape of licence keys, and maps the licence manager library's status codes to the editor's state
 * and result enums. Writing and deleting report an ActivationResult instead of throwing, so
 * callers get failures as values. The code mapping folds every code not named here into a default
 * case.
 */
package com.telvifen.license

import com.telvifen.util.ResourceUtils
import com.telvifen.util.log.AppLogger
import java.io.File

/**
 * ライセンスファイルの格納と、ライセンス管理ライブラリの状態コードの読み替えを行います。
 */
object LicenseFileStore {
    val factory get() = this

    /** Status codes of the licence manager library that the editor tells apart. */
    private const val SUCCESS = 0
    private const val EXPIRED = -3
    private const val NO_KEY = -1002
    private const val CANT_WRITE_KEYS = -1004
    private const val KEY_USED = -1005
    private const val BAD_HTTP = -1008
    private const val NO_KEY_MATCH = -1021

    /**
     * ライセンスファイルの配置先ディレクトリを作成し、そのパスを返します。
     * Licences checked offline (the pack licence) live in their own directory.
     */
    fun create(offlineCheckEnabled: Boolean): String {
        // Offline-checked licences get their own subdirectory. The directory is created on demand,
        // and a failure is only logged, so the path is returned even when the directory does not
        // exist.
        val dir = File(ResourceUtils.getAppDataDir() + if (offlineCheckEnabled) LicenseConfig.PACK_LICENSE_DIR else LicenseConfig.CUBISM_LICENSE_DIR)
        if (!dir.exists() && !dir.mkdirs()) {
            AppLogger.warn("license directory cannot be created: $dir")
        }
        return dir.path
    }

    fun exists(path: String): Boolean = File(path).exists()

    fun fileExists(path: String): Boolean = File(path).isFile

    /**
     * 有効化で得たライセンスをファイルへ書き出します。
     */
    fun store(path: String, license: String): ActivationResult {
        return try {
            // The file is the configured header line followed by the licence text; any exception
            // becomes LICENSE_FILE_ACCESS_FAILED.
            File(path).writeText(LicenseConfig.LICENSE_FILE_HEADER + "\n" + license)
            ActivationResult.success
        } catch (e: Exception) {
            AppLogger.error("Failed to write the license file. [${e.message}]")
            LicenseResult.LICENSE_FILE_ACCESS_FAILED.toActivationResult()
        }
    }

    /**
     * ライセンスファイルを削除します。ファイルがない場合も成功とします。
     */
    fun delete(path: String): ActivationResult {
        val file = File(path)
        return if (!file.exists() || file.delete()) ActivationResult.success else LicenseResult.LICENSE_FILE_ACCESS_FAILED.toActivationResult()
    }

    /**
     * キーがテンプレート(XXXX-XXXX-XXXX-XXXX-XXXX)の形かどうかを判定します。
     */
    fun isKeyFormatValid(key: String): Boolean {
        val parts = key.split(LicenseConfig.KEY_SEPARATOR)
        // Checks the total length, the part count, and that each part is alphanumeric with the
        // length held in KEY_SEPARATOR_INDEX; a key with one part too short fails the length
        // checks.
        return key.length == LicenseConfig.KEY_TEMPLATE.length && parts.size == LicenseConfig.KEY_PART_COUNT &&
                parts.all { part -> part.length == LicenseConfig.KEY_SEPARATOR_INDEX && part.all { it.isLetterOrDigit() } }
    }

    /**
     * 状態コードからライセンス状態を返します。0 の場合のみアクティベート済みです。
     */
    fun stateOf(rlmCode: Int): LicenseState = when (rlmCode) {
        // Any code other than the two named ones counts as deactivated.
        SUCCESS -> LicenseState.ACTIVATED
        EXPIRED -> LicenseState.EXPIRED
        else -> LicenseState.DEACTIVATED
    }

    /**
     * 状態コードから実行結果を返します。
     */
    fun fromCode(rlmCode: Int): LicenseResult = when (rlmCode) {
        SUCCESS -> LicenseResult.SUCCESS
        // Both key-not-found codes map to the same result.
        NO_KEY, NO_KEY_MATCH -> LicenseResult.NO_KEY_MATCH
        KEY_USED -> LicenseResult.KEY_USED
        CANT_WRITE_KEYS -> LicenseResult.LICENSE_FILE_ACCESS_FAILED
        BAD_HTTP -> LicenseResult.FAILED_SERVER_CONNECTION
        else -> LicenseResult.GENERAL
    }
}
