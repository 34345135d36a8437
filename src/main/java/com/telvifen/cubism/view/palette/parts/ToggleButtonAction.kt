/*
 * Flips an icon button's selected state on every event and ignores the event itself.
 */
package com.telvifen.cubism.view.palette.parts

import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.event.ActionEventWrapper

class ToggleButtonAction(private val button: CIconButton) : (ActionEventWrapper) -> Unit {
    override fun invoke(p1: ActionEventWrapper) {
        button.isSelected = !button.isSelected
    }
}
