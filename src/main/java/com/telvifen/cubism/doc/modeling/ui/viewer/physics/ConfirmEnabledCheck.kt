/*
 * Reports whether confirming is allowed. A parameter must be selected in the combo box, and the
 * slider value must not exceed the controller's maximum.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.gameData.physics.CPhysicsController
import com.telvifen.ui.control.CComboBox
import com.telvifen.ui.control.CSlidableInt

internal class ConfirmEnabledCheck(
    private val combo: CComboBox<PhysicsPanel.ParameterComboItem>,
    private val slider: CSlidableInt,
) : () -> Boolean {
    override fun invoke(): Boolean = canConfirm()

    fun canConfirm(): Boolean {
        // An index of -1 means no item is selected.
        if (this.combo.selectedIndex == -1) {
            return false
        }

        if (this.slider.value > CPhysicsController.maxValue().toInt()) {
            return false
        }

        return true
    }
}
