/*
 * Shows a timed hint in the current view context, converting showTime to a float, and does nothing
 * when no context is current.
 */
package com.telvifen.cubism.view

import com.telvifen.type.CColor

internal class ViewHintShower(private val pCEMainFrameCtrl: CEMainFrameCtrl) : (String, CColor, Int, String?) -> Unit {
    override operator fun invoke(text: String, color: CColor, showTime: Int, captureId: String?) {
        val pViewContext = pCEMainFrameCtrl.appCtrl.completePack.currentViewContext
        if (pViewContext != null) {
            // Without a capture id the text itself is passed as the third argument, so text
            // "Saved" with a null id passes "Saved" twice.
            if (captureId == null) {
                pViewContext.showHint(text, showTime.toFloat(), text)
            } else {
                pViewContext.showHint(text, showTime.toFloat(), captureId)
            }
        }
    }
}
