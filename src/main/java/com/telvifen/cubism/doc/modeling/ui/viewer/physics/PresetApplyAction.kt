/*
 * Applies the preset named by the trimmed text field. It opens a change on the controller, then
 * adds the preset found under that name, sorts the list and commits. Next it refreshes the preset
 * list, updates the settings to that name and commits again. Finally it fires EVENT_UPDATE_TIMER
 * with no data and closes the dialog.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsEditorPanel.Event as EventType
import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsUIBase.PopupWindow
import com.telvifen.ui.control.CTextField

private class PresetApplyAction(private val textField: CTextField, private val controller: PhysicsPresetController, private val dialog: PopupWindow) : () -> Unit {
  fun perform() {
    val name = textField.text.trim()
    controller.beginChange()
    val preset = controller.settings().findPreset(name)
    controller.settings().addPreset(preset)
    controller.settings().sortPresets()
    controller.settings().commit()
    controller.settings().refreshPresetList()
    controller.updateSettings(name)
    controller.settings().commit()
    // Listeners are notified only after both commits, so they see the updated settings.
    controller.onChanged().invoke(EventType.EVENT_UPDATE_TIMER, null)
    dialog.dispose()
  }

  override fun invoke() {
    perform()
  }
}
