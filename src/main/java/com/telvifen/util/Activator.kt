package com.telvifen.util

/**
 * ユーティリティ層の起動済みの印。[ResourceUtils]・[GuiUtils]・[DebugUtil] の初期化時に呼ばれる。
 *
 * The first call marks the utility layer as started; later calls do nothing.
 */
object Activator {
    /**
     * Volatile so a flag set on one thread is seen on others.
     */
    @Volatile
    var isActivated = false
        private set

    fun activate() {
        isActivated = true
    }
}
