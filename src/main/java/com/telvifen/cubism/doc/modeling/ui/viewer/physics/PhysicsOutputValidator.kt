/*
 * Accepts the output settings only when a parameter is selected and the vertex index slider value
 * is no more than CPhysicsController.maxWeight(). For example, with a maximum of 100, a value of
 * 100 passes and 101 fails.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsPanel.ParameterComboItem
import com.telvifen.cubism.doc.gameData.physics.CPhysicsController
import com.telvifen.ui.control.CComboBox
import com.telvifen.ui.control.CSlidableInt
import kotlin.jvm.functions.Function0

class PhysicsOutputValidator(
    private val parameterCombo: CComboBox<ParameterComboItem>,
    private val vertexIndexSlider: CSlidableInt
) : Function0<Boolean> {
    override fun invoke(): Boolean {
        if (parameterCombo.selectedIndex == -1) {
            return false
        }
        if (vertexIndexSlider.value > CPhysicsController.maxWeight().toInt()) {
            return false
        }
        return true
    }
}
