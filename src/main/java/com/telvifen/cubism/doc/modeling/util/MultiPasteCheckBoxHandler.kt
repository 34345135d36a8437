/*
 * A checkbox action that saves the inverse of the box's state as the multi-paste shape dialog
 * setting, so a checked box turns the dialog off.
 */
package com.telvifen.cubism.doc.modeling.util

import com.telvifen.cubism.setting.AppSetting
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.event.ActionEventWrapper

private class MultiPasteCheckBoxHandler(private val box: CCheckBox) : (ActionEventWrapper) -> Unit {
    override fun invoke(p1: ActionEventWrapper) {
        AppSetting.MultiPasteSetting.displayMultiPasteShapeDialog = !box.isSelected
    }
}
