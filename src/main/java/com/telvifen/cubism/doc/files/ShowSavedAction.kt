/*
 * Shows an information message with the directory title text, packaged as a no-argument function
 * for the UI-thread call.
 */
package com.telvifen.cubism.doc.files

import com.telvifen.util.UUOption

/**
 * 保存後に再表示
 */
internal object ShowSavedAction : () -> Unit {
    override fun invoke() {
        showSaved()
    }

    fun showSaved() {
        UUOption.showInformationOnFrame(SaveRetryHelper.directoryTitle)
    }
}
