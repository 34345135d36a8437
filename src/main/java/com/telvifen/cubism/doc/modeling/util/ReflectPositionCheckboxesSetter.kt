/*
 * Sets all given check boxes to one selected state, then has each sub panel update its enabled
 * state; passing false leaves every box unchecked.
 */
package com.telvifen.cubism.doc.modeling.util

import com.telvifen.ui.control.CCheckBox

internal class ReflectPositionCheckboxesSetter(
    private val checkBoxes: List<CCheckBox>,
    private val panels: List<PasteSettingDialog.ReflectPositionSubPanel>,
) : (Boolean) -> Unit {
    override fun invoke(isSelected: Boolean) {
        for (checkBox in checkBoxes) {
            checkBox.isSelected = isSelected
        }
        for (panel in panels) {
            panel.updateEnabled()
        }
    }
}
