/*
 * Toggles display of the minus scroll area, mirrors the new flag on the split button's selection,
 * and refreshes both the timeline utilities and the palette's timeline.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.cubism.view.palette.timeline.loopAnimation.MinusScrollSettings
import com.telvifen.ui.control.CPopupMenuIconButtonSeparation
import com.telvifen.ui.event.ActionEventWrapper

internal class ToggleMinusScroll(
  private val palette: InternalCtrl_TimelinePalette,
  private val separation: CPopupMenuIconButtonSeparation,
) : (ActionEventWrapper) -> Unit {
  fun toggleLoopAndRefresh(e: ActionEventWrapper) {
    // Timeline info is synced before the flag flips, so it is captured under the old setting.
    palette.syncTimelineInfo()
    MinusScrollSettings.isShowMinusScroll = !MinusScrollSettings.isShowMinusScroll
    separation.isSelected = MinusScrollSettings.isShowMinusScroll
    // The shared utilities are refreshed before the palette redraws its timeline.
    TimelineUtils.refresh()
    palette.refreshTimeline()
  }

  override fun invoke(e: ActionEventWrapper) {
    toggleLoopAndRefresh(e)
  }
}
