package com.telvifen.cubism

import com.telvifen.util.ResourceUtils

/**
 * メインウインドウを作るときに一度だけ行う処理。
 */
object StartupTasks {
    /** Offers to clean what an earlier run left in the video output folder (it asks first). */
    fun run() {
        ResourceUtils.cleanVideoOutputLocks()
    }
}
