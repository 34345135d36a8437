/*
 * Creates a new physics setting source named from the text field, adds it to the context's setting
 * set and selects it. It then adds a matching item to the combo box, notifies listeners and closes
 * the dialog. The model, the model handler and the source set must all come from the panel's
 * context. If any of them is missing, nothing changes and the dialog stays open.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.gameData.physics.CPhysicsController
import com.telvifen.cubism.doc.gameData.physics.CPhysicsSettingsSource
import com.telvifen.cubism.doc.model.id.CPhysicsSettingId
import com.telvifen.ui.control.CTextField
import javax.swing.JComboBox
import javax.swing.MutableComboBoxModel

internal class CreateSettingAction(
    private val panel: PhysicsPanel,
    private val comboBox: JComboBox<*>,
    private val dialog: PhysicsPanel.PhysicsDialog,
    private val nameField: CTextField,
) : () -> kotlin.Unit {
    override fun invoke() {
        createPhysicsSetting()
    }

    fun createPhysicsSetting() {
        val controller = PhysicsPanel.getContext(this.panel).getModel() ?: return
        val txn = PhysicsPanel.getContext(this.panel).getModelHandler() ?: return
        val settings = PhysicsPanel.getContext(this.panel).getSourceSet() ?: return

        val sourcesList = settings.sources

        this.panel.isCloseAllowed()

        // The id is the controller's prefix followed by the source count plus one, e.g. two
        // existing sources give the suffix 3. The id returned by createId is the one stored on the
        // setting.
        val cPhysicsSettingId =
            txn.createId(CPhysicsSettingId(CPhysicsController.settingIdPrefix() + (sourcesList.size + 1))) as CPhysicsSettingId

        val physicsSetting = CPhysicsSettingsSource(cPhysicsSettingId)
        physicsSetting.name = this.nameField.text
        physicsSetting.setupPhysicsSettings()

        settings.add(physicsSetting)
        settings.selectedPhysicsSetting = physicsSetting.guid

        // The combo item is added and selected only when the combo model is mutable. Otherwise the
        // setting is still added to the set and selected there, but the combo box is left as it
        // is.
        if (this.comboBox.model is MutableComboBoxModel<*>) {
            val item =
                PhysicsPanel.PhysicsSettingItem(
                    physicsSetting.guid,
                    physicsSetting.name,
                )
            (this.comboBox.model as MutableComboBoxModel<PhysicsPanel.PhysicsSettingItem>).addElement(item)
            this.comboBox.selectedItem = item
        }

        PhysicsPanel.getContext(this.panel).notifyChanged()

        this.dialog.dispose()
    }
}
