/*
 * Combo box handler that turns the selected index into an AxisCenter by position (index 0 gives
 * the first constant), stores it in the current reflect settings, passes the index to the panel,
 * then updates the dialog's axis value.
 */
package com.telvifen.cubism.doc.modeling.util

import com.telvifen.ui.control.CComboBox

internal class CenteringComboBoxSelectionHandler(
    private val comboBox: CComboBox<String>,
    private val panel: PasteSettingDialog.ReflectPositionSubPanel,
) : (String?) -> Unit {
    override fun invoke(value: String?) {
        ReflectSettings.state.current()
            .setAxisCenter(ReflectSettings.AxisCenter.values()[comboBox.selectedIndex])
        panel.centeringComboBoxSelectedFunc(comboBox.selectedIndex)
        panel.dialog.updateAxisValue()
    }
}
