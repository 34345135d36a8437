/*
 * Wraps a yes/cancel confirmation, using the retry and error titles, as a Boolean function that
 * the retry loop treats as retry.
 */
package com.telvifen.cubism.doc.files

import com.telvifen.util.UUOption

/**
 * リトライするかどうかを確認処理
 */
internal object SaveBlockedCheck : () -> Boolean {
    override fun invoke(): Boolean {
        return isSaveBlocked()
    }

    fun isSaveBlocked(): Boolean {
        // もう一度保存する？
        return UUOption.confirmYesCancelOnFrame(SaveRetryHelper.retryTitle, SaveRetryHelper.errorTitle)
    }
}
