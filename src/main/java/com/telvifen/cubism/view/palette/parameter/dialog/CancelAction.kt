/*
 * Cancel handler usable as a plain function: invoking it or calling cancel logs the press and
 * closes ExtensionInterpolationDialog.
 */
package com.telvifen.cubism.view.palette.parameter.dialog

import com.telvifen.util.log.AppLogger

internal object CancelAction : () -> Unit {

    override fun invoke() {
        cancel()
    }

    fun cancel() {
        AppLogger.debug("cancel Pressed")
        ExtensionInterpolationDialog.close()
    }
}
