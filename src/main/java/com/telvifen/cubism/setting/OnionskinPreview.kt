package com.telvifen.cubism.setting

import com.telvifen.cubism.CEAppCtrl

/**
 * オニオンスキンのプレビュー。
 */
object OnionskinPreview {
    val instance get() = this

    /** Builds the onionskin of the current views again (after it was switched on). */
    fun prepare() {
        // Any null in the chain makes this do nothing.
        CEAppCtrl.published()?.mainFrameCtrl?.canvasCtrl?.refreshOnionskin()
    }
}
