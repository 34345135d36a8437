/*
 * Shows a colored status text through the view controller, then schedules a one-shot task that
 * clears it after showTime seconds; for example, showTime 3 schedules the clear at 3000
 * milliseconds.
 */
package com.telvifen.cubism.view

import com.telvifen.type.CColor
import com.telvifen.util.UiThreads

internal class TimedStatusTextShower(private val pViewCtrl: CEMainFrameCtrl.CEMainFrameViewCtrl) : (String, CColor, Int) -> Unit {
    override operator fun invoke(text: String, color: CColor, showTime: Int) {
        UiThreads.invokeNowOrLater(LabelTextUpdater(pViewCtrl, text, color))
        // Hide the status text again after showTime seconds
        UiThreads.invokeLaterOnce(1000L * showTime, "hide status text", true, LabelClearer(pViewCtrl))
    }
}
