package com.telvifen.cubism.doc.modeling.util

import com.telvifen.ui.control.CIconToggleButton

/**
 * Selects every toggle button, with the same behaviour as HorizontalDirectionButtonsSelector.
 */
internal class VerticalDirectionButtonsSelector(
    private val buttons: List<CIconToggleButton>,
) : () -> Unit {
    /**
     * Selects every button without clearing any first; an empty list does nothing.
     */
    override fun invoke() {
        for (button in buttons) {
            button.isSelected = true
        }
    }
}
