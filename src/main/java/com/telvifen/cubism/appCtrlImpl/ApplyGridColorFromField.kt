/*
 * Parses a text field as a color and, on success, stores it in the developer setting and under the
 * "ViewGridColor" config key, updates the color button and repaints. It can be called with an
 * ActionEvent directly or through ActionHandler.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.type.CColor
import com.telvifen.ui.control.CColorChooserButton
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.event.ActionHandler
import com.telvifen.util.UUConfig
import java.awt.event.ActionEvent

internal class ApplyGridColorFromField(
    private val textField: CTextField,
    private val colorButton: CColorChooserButton,
    private val ctrl: CEAppCtrl,
) : (ActionEvent) -> Unit, ActionHandler {
    /**
     * Unwraps the wrapped event so that both entry points share one code path.
     */
    override fun onAction(event: ActionEventWrapper) = invoke(event.getEvent())

    override fun invoke(actionEvent: ActionEvent) {
        // When CColor.parse returns null, the method returns early and the settings, config,
        // button and canvas are all left unchanged.
        val color = CColor.parse(textField.text) ?: return

        AppSetting.DeveloperSetting.gridSelectColor = color
        UUConfig.instance.set("ViewGridColor", color.toString())
        colorButton.color = color

        ctrl.completePack.updateManager.repaintCanvas()
    }
}
