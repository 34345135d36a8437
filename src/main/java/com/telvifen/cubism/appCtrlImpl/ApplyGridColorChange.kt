/*
 * Takes a picked grid color from an adjustable value, stores it in the developer setting and under
 * the "ViewGridColor" config key, shows it in a text field and repaints.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.type.CColor
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.event.AdjustableValue
import com.telvifen.util.UUConfig

internal class ApplyGridColorChange(
    private val textField: CTextField,
    private val ctrl: CEAppCtrl,
) : (AdjustableValue<CColor>) -> Unit {
    override fun invoke(aAdjustableValue: AdjustableValue<CColor>) {
        // Only minValue is read, and its toString form is what both the config and the text field
        // receive.
        AppSetting.DeveloperSetting.gridSelectColor = aAdjustableValue.minValue
        UUConfig.instance.set("ViewGridColor", aAdjustableValue.minValue.toString())
        textField.text = aAdjustableValue.minValue.toString()

        ctrl.completePack.updateManager.repaintCanvas()
    }
}
