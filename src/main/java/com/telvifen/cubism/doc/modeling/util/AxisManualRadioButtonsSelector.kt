package com.telvifen.cubism.doc.modeling.util

import com.telvifen.ui.control.CRadioButton

internal class AxisManualRadioButtonsSelector(
    private val buttons: List<CRadioButton>,
    private val panels: List<PasteSettingDialog.ReflectPositionSubPanel>,
) : () -> Unit {
    /**
     * Same order as AxisAutoRadioButtonsSelector: select the buttons first, then refresh each panel's axis
     * settings.
     */
    override fun invoke() {
        // Every button in the list is selected before any panel is refreshed.
        for (button in buttons) {
            button.isSelected = true
        }
        for (panel in panels) {
            panel.updateEnabledAxisSetting()
        }
    }
}
