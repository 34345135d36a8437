package com.telvifen.cubism.setting

import com.telvifen.util.UUConfig

/**
 * モーションパス表示の設定 (one kind of view).
 */
class MotionPathSetting(private val key: String) {

    /** Called with the new value when [isEnable] changes (one handler). */
    var onChangedEnable: ((Boolean) -> Unit)? = null

    /**
     * Read from the config once, with false as the default; this does not call the handler.
     */
    var isEnable: Boolean = UUConfig.get(key, false)
        set(value) {
            // Setting an equal value neither saves nor calls the handler.
            if (field == value) return
            field = value
            UUConfig.set(key, value)
            onChangedEnable?.invoke(value)
        }
}
