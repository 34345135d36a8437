/*
 * Callback that marks every given radio button selected, then asks each reflect position sub panel
 * to refresh its axis settings.
 */
package com.telvifen.cubism.doc.modeling.util

import com.telvifen.ui.control.CRadioButton

internal class AxisAutoRadioButtonsSelector(
    private val buttons: List<CRadioButton>,
    private val panels: List<PasteSettingDialog.ReflectPositionSubPanel>,
) : () -> Unit {
    override fun invoke() {
        for (button in buttons) {
            button.isSelected = true
        }
        for (panel in panels) {
            panel.updateEnabledAxisSetting()
        }
    }
}
