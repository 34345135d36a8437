package com.telvifen.cubism.doc.modeling.util

import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.event.ActionEventWrapper

/**
 * Same visibility rule as PositionPanelVisibilityUpdater, applied to a different sub panel.
 */
internal class PositionAndPointPanelVisibilityUpdater(
    private val panel: PasteSettingDialog.ReflectPositionSubPanel,
    private val checkBox: CCheckBox,
) : (ActionEventWrapper) -> Unit {
    /**
     * Reads the box at event time, so the panel follows it only after each action.
     */
    override fun invoke(event: ActionEventWrapper) {
        panel.isVisible = checkBox.isSelected
    }
}
