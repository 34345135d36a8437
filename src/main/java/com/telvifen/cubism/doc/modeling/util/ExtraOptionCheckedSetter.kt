/*
 * Click handler that copies the check box's selected state into the current reflect settings'
 * extra option flag, reading the box rather than the event.
 */
package com.telvifen.cubism.doc.modeling.util

import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.event.ActionEventWrapper

internal class ExtraOptionCheckedSetter(
    private val checkBox: CCheckBox,
) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        ReflectSettings.state.current().setExtraOptionChecked(checkBox.isSelected)
    }
}
