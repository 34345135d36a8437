package com.telvifen.cubism

import com.telvifen.util.UUConfig

/**
 * アプリケーションの更新確認に使う値。
 *
 * The address of the update server and the names of its reply were taken out of the code into
 * these accessors; they are not restored and stay empty. The server's address is a setting,
 * empty by default, so no update server is asked until one is set (the check then ends on its own
 * at the malformed address).
 */
object ApplicationContext {
    private const val HIDDEN_TEXT = ""

    object factory {
        /**
         * The editor's name, version and build are the ones reported to the update check.
         */
        fun appName(): String = AppContext.getAppName()
        fun releaseVersion(): String = AppContext.getVersion()
        /**
         * For example "5.3 [dev]": the version plus the build in brackets, in every build and not
         * only in debug.
         */
        fun inhouseVersion(): String = AppContext.getVersion() + AppContext.getDebugSuffix()
        fun preferencesNodePath(): String = HIDDEN_TEXT
        /** The update server: a setting (its address is not in the code), empty by default. */
        fun updateCheckBaseUrl(): String = UUConfig.get("CheckUpdateAction.url", HIDDEN_TEXT)
        fun updateCheckPrefix(): String = HIDDEN_TEXT
        fun updateCheckVariant(): String = HIDDEN_TEXT
        fun downloadUrlKey(): String = HIDDEN_TEXT
        fun messageKey(): String = HIDDEN_TEXT
        fun limitKey(): String = HIDDEN_TEXT
        fun statusKey(): String = HIDDEN_TEXT
        fun expiredStatus(): String = HIDDEN_TEXT
        fun aliveStatus(): String = HIDDEN_TEXT
    }
}
