/*
 * Keeps the dialog's selection radio buttons in step with a check box: each action enables or
 * disables the radios to match the box's current selection, then tells the dialog to apply the
 * radio choice to the pack if the box is checked.
 */
package com.telvifen.cubism.appCtrlImpl.ui.dialog

import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.event.ActionEventWrapper

class CheckBoxToggleListener(private val box: CCheckBox, private val dialog: SearchAndReplaceDialog, private val pack: CECompletePack) : Function1<ActionEventWrapper, Unit> {
    fun onEvent(event: ActionEventWrapper) {
        SearchAndReplaceDialog.setSelectionRadiosEnabled(dialog, box.isSelected)
        SearchAndReplaceDialog.applyRadioSelectionIfChecked(dialog, pack, box.isSelected)
    }

    override fun invoke(event: ActionEventWrapper) {
        onEvent(event)
    }
}
