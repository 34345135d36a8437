/*
 * Serves as a no-argument callback that, when invoked, joins two translated messages with no
 * separator and shows them through UUOption's frame information display.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute

import app.text.Messages
import com.telvifen.util.UUOption

internal object ErrorDialogAction : () -> Unit {
    override fun invoke() {
        val str = createErrorInfo()
        UUOption.instance.showInformationOnFrame(str)
    }

    private fun createErrorInfo(): String {
        return Messages.instance.translate("CUB3-2390") + Messages.instance.translate("CUB3-2389")
    }
}
