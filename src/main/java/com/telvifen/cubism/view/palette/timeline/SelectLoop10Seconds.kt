/*
 * Hands the 10-second loop mode, together with its context menu and check item, to the palette
 * when the menu action fires; the event itself is ignored.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.view.palette.timeline.loopAnimation.MinusScrollSettings
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.menu.ContextMenu

internal class SelectLoop10Seconds(
  private val item: CCheckMenuItem,
  private val palette: InternalCtrl_TimelinePalette,
  private val menu: ContextMenu,
) : (ActionEventWrapper) -> Unit {
  fun onSelectSecond10(e: ActionEventWrapper) {
    // SECOND_10 is the only thing that differs from the sibling loop-mode handlers, which share
    // this exact call shape.
    palette.onLoopModeSelected(
      menu, MinusScrollSettings.MinusScrollMode.SECOND_10, item
    )
  }

  override fun invoke(e: ActionEventWrapper) {
    onSelectSecond10(e)
  }
}
