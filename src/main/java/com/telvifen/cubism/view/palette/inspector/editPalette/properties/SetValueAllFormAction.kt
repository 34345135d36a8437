/*
 * Event handler that shows a yes/no confirmation on the frame with two translated texts. It calls
 * setValueAllForm on the target only when the confirmation returns true; the event itself is
 * unused.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties

import app.text.Messages
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.util.UUOption

/**
 * 全フォームに適用
 */
internal class SetValueAllFormAction(private val target: DrawOrderSelectableUiFactory) : (ActionEventWrapper) -> Unit {
    fun actionPerformed(e: ActionEventWrapper) {
        if (UUOption.instance.confirmYesNoOnFrame(
                Messages.instance.translate("CUB3-2227"),
                Messages.instance.translate("CUB3-2228"))) {
            target.setValueAllForm()
        }
    }

    override fun invoke(e: ActionEventWrapper) {
        actionPerformed(e)
    }
}
