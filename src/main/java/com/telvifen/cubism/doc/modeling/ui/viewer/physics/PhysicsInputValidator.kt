/*
 * Decides whether the input editor's current settings can be accepted. A parameter must be
 * selected, and the weight total for the source type must stay within the controller's maximum. No
 * other input may already pair the same parameter with the same source type.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsPanel.ParameterComboItem
import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsPanel.PhysicsEditorPanels
import com.telvifen.cubism.doc.gameData.physics.CPhysicsController
import com.telvifen.cubism.doc.gameData.physics.CPhysicsController.CPhysicsSourceType
import com.telvifen.type.CParameterGuid
import com.telvifen.type.CPhysicsDataGuid
import com.telvifen.ui.control.CComboBox
import com.telvifen.ui.control.CSlidableInt
import kotlin.jvm.functions.Function0

class PhysicsInputValidator(
    private val parameterCombo: CComboBox<ParameterComboItem>,
    private val sourceTypeCombo: CComboBox<CPhysicsSourceType>,
    private val editorPanels: PhysicsEditorPanels,
    private val inputGuid: CPhysicsDataGuid,
    private val weightSlider: CSlidableInt,
    private val panel: PhysicsPanel
) : Function0<Boolean> {
    override fun invoke(): Boolean {
        if (parameterCombo.selectedIndex == -1) {
            return false
        }

        val sourceType = sourceTypeCombo.selectedItem as CPhysicsSourceType
        // Adds the slider's weight to the total that sumWeightsFor reports for this type and
        // input. For example, with a maximum of 100, a total of 60 plus a slider value of 50 gives
        // 110, which fails.
        val usedWeight = editorPanels.sumWeightsFor(sourceType, inputGuid)
        if (usedWeight + editorPanels.parseIntOr(weightSlider.value) > CPhysicsController.maxWeight().toInt()) {
            return false
        }

        val selectedParameter = parameterCombo.selectedItem as ParameterComboItem
        val parameter = selectedParameter.item.parameterGuid
        if (parameter != CParameterGuid.none()) {
            // A null input list counts as no conflict, because null == true is false. The entry
            // being edited is skipped by comparing its guid.
            val hasConflictingInput = panel.dataAccessorOf().inputList()
                ?.any {
                    it.guid != inputGuid && it.source == parameter && it.type == sourceType
                } == true
            if (hasConflictingInput) {
                return false
            }
        }

        return true
    }
}
