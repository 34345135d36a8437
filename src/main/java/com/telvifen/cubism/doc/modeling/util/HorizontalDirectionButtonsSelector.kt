/*
 * Marks every given toggle button selected, one after another; an empty list leaves everything
 * unchanged.
 */
package com.telvifen.cubism.doc.modeling.util

import com.telvifen.ui.control.CIconToggleButton

internal class HorizontalDirectionButtonsSelector(
    private val buttons: List<CIconToggleButton>,
) : () -> Unit {
    override fun invoke() {
        for (button in buttons) {
            button.isSelected = true
        }
    }
}
