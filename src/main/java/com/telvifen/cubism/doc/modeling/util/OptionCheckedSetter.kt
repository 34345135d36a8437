/*
 * Click handler that writes the check box's selected state into the current reflect settings'
 * option flag, looking the settings up again on each click.
 */
package com.telvifen.cubism.doc.modeling.util

import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.event.ActionEventWrapper

internal class OptionCheckedSetter(
    private val checkBox: CCheckBox,
) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        val reflect = ReflectSettings.state.current()
        reflect.setOptionChecked(checkBox.isSelected)
    }
}
