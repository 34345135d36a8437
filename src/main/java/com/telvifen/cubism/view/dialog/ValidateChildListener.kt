/*
 * On each action event, stores the check box's current state in the shared config under
 * VALIDATE_DEFORMER_CHOOSE_CHILD, replacing any earlier value.
 */
package com.telvifen.cubism.view.dialog

import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.util.UUConfig

internal class ValidateChildListener(private val checkBox: CCheckBox) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        UUConfig.instance["VALIDATE_DEFORMER_CHOOSE_CHILD"] = checkBox.isSelected()
    }
}
