/*
 * Shows the loop-mode context menu just above the left part of a split icon button when invoked.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.ui.control.CPopupMenuIconButtonSeparation
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.ContextMenu

internal class ShowLoopModeMenu(
  private val menu: ContextMenu,
  private val separation: CPopupMenuIconButtonSeparation,
) : (ActionEventWrapper) -> Unit {
  /**
   * The offset counts 23 pixels per item plus 6, so five items give -121.
   */
  fun showPopupAboveButton(e: ActionEventWrapper) {
    // Negative offset places the menu above the left button
    menu.show(separation.leftButton, 0, -(menu.menuItems.size * 23 + 6))
  }

  override fun invoke(e: ActionEventWrapper) {
    showPopupAboveButton(e)
  }
}
