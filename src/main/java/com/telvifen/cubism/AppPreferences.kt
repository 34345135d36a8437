package com.telvifen.cubism

import com.telvifen.util.ResourceUtils
import com.telvifen.util.image2.ConfigStore

/**
 * アプリケーションの設定の保存先。
 */
object AppPreferences {
    /**
     * Opens the settings store on the data folder, so the settings read from now on are the saved
     * ones. Called once at start, after the data folder is set.
     */
    fun load() {
        // The store is opened on whatever ResourceUtils.getDataDir() returns at this moment.
        ConfigStore.open(ResourceUtils.getDataDir())
    }
}
