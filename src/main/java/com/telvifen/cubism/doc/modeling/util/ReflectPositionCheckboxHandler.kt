/*
 * Click handler that stores the check box state as the reflect position setting, passes the same
 * value to the panel's change function, then repaints the panel's canvas.
 */
package com.telvifen.cubism.doc.modeling.util

import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.event.ActionEventWrapper

internal class ReflectPositionCheckboxHandler(
    private val checkBox: CCheckBox,
    private val panel: PasteSettingDialog.ReflectPositionSubPanel,
) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        ReflectSettings.state.current().setReflectPosition(checkBox.isSelected)
        panel.reflectPositionCheckboxChangedFunc(checkBox.isSelected)
        panel.completePack.repaintCanvas()
    }
}
