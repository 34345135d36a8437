/*
 * Shows a warning with the help title text, packaged as a no-argument function for the UI-thread
 * call.
 */
package com.telvifen.cubism.doc.files

import com.telvifen.util.UUOption

internal object ShowSaveErrorAction : () -> Unit {
    override fun invoke() {
        showSaveError()
    }

    fun showSaveError() {
        UUOption.showWarningOnFrame(SaveRetryHelper.helpTitle)
    }
}
