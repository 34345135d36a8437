/*
 * Accepts a preset name only when the text field is not blank, the preset combo's selected item is
 * a PhysicsPresetGroup with a non-blank name, and the trimmed text is not already a preset name.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.appCtrlImpl.ui.physicsPreset.PhysicsPresetGroup
import com.telvifen.ui.control.CTextField

private class NameValidationCheck(private val textField: CTextField, private val controller: PhysicsPresetController) : () -> Boolean {
  fun validate(): Boolean {
    if (textField.text.isBlank()) {
      return false
    } else {
      // A missing combo, an empty selection, or a selection of another type all give a null group
      // and so reject the name.
      val group = controller.presetCombo()?.selectedItem as? PhysicsPresetGroup
      val groupName = group?.name
      if (groupName == null || groupName.isBlank()) {
        return false
      }

      return if (controller.settings().hasPresetNamed(
              textField.text.trim())) {
        false
      } else {
        true
      }
    }
  }

  override fun invoke(): Boolean {
    return validate()
  }
}
