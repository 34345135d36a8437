/*
 * Checks whether the text field holds an acceptable new preset name: the text must not be blank
 * and must not already name a preset in the controller's settings. Validation returns false on the
 * first failing check.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsUIBase.PopupWindow
import com.telvifen.ui.control.CTextField
import com.telvifen.util.ResourceUtils

private class NameInputValidator(private val dialog: PopupWindow, private val textField: CTextField,
    private val controller: PhysicsPresetController) : () -> Boolean {
  fun validate(): Boolean {
    // The dialog is pinned on top only when this platform flag is set; the flag has no effect on
    // the result.
    if (ResourceUtils.instance.isMacFlagJ) {
      dialog.setAlwaysOnTop(true)
    }

    if (textField.text.isBlank()) {
      // The text is looked up as typed, without trimming.
      return false
    } else if (controller.settings().hasPresetNamed(
            textField.text)) {
      return false
    } else {
      return true
    }
  }

  override fun invoke(): Boolean {
    return validate()
  }
}
