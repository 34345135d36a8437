/*
 * Callback that closes the given popup window by disposing it when invoked.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsUIBase.PopupWindow

private class DisposeDialogAction(private val dialog: PopupWindow) : () -> Unit {
  fun perform() {
    dialog.dispose()
  }

  override fun invoke() {
    perform()
  }
}
