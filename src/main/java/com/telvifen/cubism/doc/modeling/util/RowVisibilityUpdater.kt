/*
 * Click handler that shows the row box while the check box is selected and hides it when the box
 * is cleared.
 */
package com.telvifen.cubism.doc.modeling.util

import com.telvifen.ui.container.CHBox
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.event.ActionEventWrapper

internal class RowVisibilityUpdater(
    private val panel: CHBox,
    private val checkBox: CCheckBox,
) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        panel.isVisible = checkBox.isSelected
    }
}
