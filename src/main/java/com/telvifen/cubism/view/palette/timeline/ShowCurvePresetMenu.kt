/*
 * Opens the curve preset popup at a point inside the button, but only while the palette reports
 * curves as enabled.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.event.ActionEventWrapper

internal class ShowCurvePresetMenu(
  private val button: CIconButton,
  private val palette: InternalCtrl_TimelinePalette,
) : (ActionEventWrapper) -> Unit {
  fun showCurvePresetMenu(e: ActionEventWrapper) {
    // Centres a 22-pixel square in the button and takes its bottom edge: a 40 by 30 button gives x
    // = 9 and y = 30 - 4 = 26.
    val x = (button.width - 22) / 2
    val y = button.height - (button.height - 22) / 2
    if (palette.isCurveEnabled) {
      palette.curveBox.showCurvePresetPopupMenu(button, x, y)
    }
  }

  override fun invoke(e: ActionEventWrapper) {
    showCurvePresetMenu(e)
  }
}
