package com.telvifen.cubism.doc.modeling.util

import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.event.ActionEventWrapper

/**
 * Same visibility rule as PasteSettingDialog12, applied to a different sub panel.
 */
internal class PasteSettingDialog13(
    private val panel: PasteSettingDialog.ReflectPositionSubPanel,
    private val checkBox: CCheckBox,
) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        panel.isVisible = checkBox.isSelected
    }
}
