/*
 * Renames a physics settings source set using the text field. It updates the set entry found by
 * the item's guid, then renames the combo's selected element and repaints the combo. Finally it
 * notifies listeners of the change and closes the dialog.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsPanel.PhysicsDialog
import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsPanel.PhysicsSettingItem
import com.telvifen.cubism.doc.gameData.physics.CPhysicsSettingsSourceSet
import com.telvifen.ui.control.CTextField
import javax.swing.JComboBox
import javax.swing.MutableComboBoxModel
import kotlin.jvm.functions.Function0

class SourceSetNameApplyAction(
    private val panel: PhysicsPanel,
    private val settingsSet: CPhysicsSettingsSourceSet,
    private val settingItem: PhysicsSettingItem,
    private val nameField: CTextField,
    private val settingCombo: JComboBox<MutableComboBoxModel<PhysicsSettingItem>>,
    private val dialog: PhysicsDialog
) : Function0<Unit> {
    override fun invoke() {
        panel.isCloseAllowed()
        // If no entry has that guid, the data is not changed, but the combo item is still renamed.
        settingsSet.get(settingItem.guid)?.let { source ->
            source.name = nameField.text
        }

        val model = settingCombo.model
        // The list element is renamed only when the combo model is mutable, and the element is
        // found by the combo's current selected index.
        if (model is MutableComboBoxModel<*>) {
            @Suppress("UNCHECKED_CAST")
            val typedModel = model as MutableComboBoxModel<PhysicsSettingItem>
            typedModel.getElementAt(settingCombo.selectedIndex).setName(nameField.text)
            settingCombo.repaint()
        }

        panel.dataAccessorOf().notifyChanged()
        dialog.dispose()
    }
}
