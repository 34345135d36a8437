/*
 * Saves a preset through the controller under the field's trimmed text, then closes the dialog.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsUIBase.PopupWindow
import com.telvifen.ui.control.CTextField

private class PresetRenameAction(private val textField: CTextField, private val controller: PhysicsPresetController, private val dialog: PopupWindow) : () -> Unit {
  fun perform() {
    val name = textField.text.trim()
    // Leading and trailing spaces are removed before saving.
    controller.savePreset(name)
    dialog.dispose()
  }

  override fun invoke() {
    perform()
  }
}
