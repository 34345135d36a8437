/*
 * Handles picking the custom loop range from a context menu. It shows the custom range dialog and
 * then either unchecks the item or applies the custom minus-scroll mode. OnValueConfirmed clears
 * the palette's pending flag when a value is confirmed.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.view.palette.timeline.loopAnimation.MinusScrollSettings
import com.telvifen.cubism.view.palette.timeline.loopAnimation.MinusScrollSettings.MinusScrollMode
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.ui.window.AppDialog
import com.telvifen.ui.window.BoundsKeyManager

internal class OnCustomRangeSelected(
    private val palette: InternalCtrl_TimelinePalette,
    private val item: CCheckMenuItem,
    private val menu: ContextMenu,
) : (ActionEventWrapper) -> Unit {

    override fun invoke(e: ActionEventWrapper) = whenOnCustomRangeSelected(e)

    private fun whenOnCustomRangeSelected(e: ActionEventWrapper) {
        // This is read before the dialog opens, so the check below compares against the mode that
        // was in force beforehand.
        val lastMode = MinusScrollSettings.getMinusScrollSetting()

        palette.showCustomRangeDialog()

        // If the palette is still pending and custom was not already the mode, the check is
        // undone. In every other case, including custom already being active, the custom mode is
        // applied.
        if (palette.isPending() && lastMode != MinusScrollMode.CUSTOM) {
            item.setSelected(false)
        } else {
            palette.onLoopModeSelected(menu, MinusScrollMode.CUSTOM, item)
        }
    }

}
