/*
 * Keeps the palette's edit mode in step with the selected state of a toggle button.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.ui.control.CIconToggleButton
import com.telvifen.ui.event.ActionEventWrapper

internal class OnToggleChanged(
    private val button: CIconToggleButton,
    private val palette: InternalCtrl_TimelinePalette
) : (ActionEventWrapper) -> Unit {

    override fun invoke(e: ActionEventWrapper) = whenToggleChanged(e)

    private fun whenToggleChanged(e: ActionEventWrapper) {
        // Edit mode flips only when it differs from the button, so an event that brings no change
        // does nothing.
        if (button.isSelected == palette.isEditMode) return
        palette.isEditMode = !palette.isEditMode
    }
}
