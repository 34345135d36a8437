/*
 * Flips the global timeline option flag, updates the button, and saves the new value under the
 * given config key.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.util.UUConfig

internal class ToggleParamCtrlTracking(
  private val button: CIconButton,
  private val key: String,
) : (ActionEventWrapper) -> Unit {
  fun toggleOptionAndSave(e: ActionEventWrapper) {
    TimelineState.isOptionEnabled = !TimelineState.isOptionEnabled
    // The selection is the inverse of the flag, so the button shows as selected while the option
    // is off.
    button.isSelected = !TimelineState.isOptionEnabled
    UUConfig.set(key, TimelineState.isOptionEnabled)
  }

  override fun invoke(e: ActionEventWrapper) {
    toggleOptionAndSave(e)
  }
}
