/*
 * Flips the global main/sub timeline mode and saves it under the given config key. It then resets
 * timeline state, refreshes the pack's inspector and sets the edit-mode button icon to match.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.ui.control.CTwoStateIconButton
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.util.UUConfig

internal class ToggleMainMode(
  private val key: String,
  private val palette: InternalCtrl_TimelinePalette,
) : (ActionEventWrapper) -> Unit {
  fun toggleStateAndRefresh(e: ActionEventWrapper) {
    TimelineState.isMainMode = !TimelineState.isMainMode
    UUConfig.set(key, TimelineState.isMainMode)
    // The reset and the inspector refresh run after the flip and the save, so both already see the
    // new mode.
    TimelineState.reset()
    palette.pack.updateInspector()
    // The safe call means the state is simply not set when there is no edit-mode button.
    palette.editMode?.state =
      if (TimelineState.isMainMode) CTwoStateIconButton.ButtonState.MAIN
      else CTwoStateIconButton.ButtonState.SUB
  }

  override fun invoke(e: ActionEventWrapper) {
    toggleStateAndRefresh(e)
  }
}
