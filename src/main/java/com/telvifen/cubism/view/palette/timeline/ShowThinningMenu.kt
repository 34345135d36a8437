/*
 * Builds a fresh two-item check menu on every invoke, ticks whichever thinning mode the clipping
 * mask pool currently holds, and opens it below the split button.
 */
package com.telvifen.cubism.view.palette.timeline

import app.text.Messages
import com.telvifen.cubism.doc.webSocket.ClippingMaskPool
import com.telvifen.ui.control.CPopupMenuIconButtonSeparation
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.menu.ContextMenu

internal class ShowThinningMenu(
  private val separation: CPopupMenuIconButtonSeparation,
) : (ActionEventWrapper) -> Unit {
  fun buildThinningMenu(e: ActionEventWrapper) {
    val contextMenu = ContextMenu()
    val noMenuItem = CCheckMenuItem(Messages.translate("CUB3-1563"))
    noMenuItem.isEnabled
    noMenuItem.addOnAction(NoThinningHandler)
    // This is an identity check against the enum constant; if the pool holds any other mode,
    // neither item is ticked.
    noMenuItem.isSelected =
      ClippingMaskPool.thinningMode === ClippingMaskPool.ThinningMode.NO_THINNING
    contextMenu.addMenuItem(noMenuItem)

    val thinningMenuItem = CCheckMenuItem(Messages.translate("CUB3-1562"))
    thinningMenuItem.addOnAction(ThinningEventHandler)
    // Both items are set independently from the same pool state, so at most one of them can be
    // ticked.
    thinningMenuItem.isSelected =
      ClippingMaskPool.thinningMode === ClippingMaskPool.ThinningMode.THINNING1
    contextMenu.addMenuItem(thinningMenuItem)
    // An x of 0 and a y equal to the button's height put the menu's top left at the button's
    // bottom left.
    contextMenu.show(separation, 0, separation.height)
  }

  override fun invoke(e: ActionEventWrapper) {
    buildThinningMenu(e)
  }
}
