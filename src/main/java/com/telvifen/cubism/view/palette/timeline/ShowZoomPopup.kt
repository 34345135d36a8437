/*
 * On a drag gesture, shows the zoom popup beside its button, shifting it left and down when it
 * would run past the screen edge.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.type.CPoint
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.event.DragGesture
import com.telvifen.util.GuiUtils

internal class ShowZoomPopup(
  private val button: CIconButton,
  private val popup: TimelinePopup,
) : (DragGesture) -> Unit {
  fun showPopupNearButton(e: DragGesture) {
    // Missing preferred sizes count as 0, while the !! on locationOnScreen throws if the location
    // is null.
    val buttonWidth = button.jButton.preferredSize?.width ?: 0
    val popupWidth = popup.preferredSize?.width ?: 0
    val pt = button.locationOnScreen!!
    // With a popup 200 wide and a button 30 wide, a near edge gives the offset (-170, 30), so the
    // popup's right edge lines up with the button's; otherwise the offset is (40, 0).
    val position =
      if (GuiUtils.isNearScreenEdge(pt, GuiUtils.Insets2(0, popupWidth + buttonWidth, 0, 0))) CPoint(
        -popupWidth + buttonWidth, 30
      )
      else CPoint(40, 0)
    popup.show(button, position.x, position.y)
  }

  override fun invoke(e: DragGesture) {
    showPopupNearButton(e)
  }
}
