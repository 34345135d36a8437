/*
 * Mouse handler that rebuilds a button's tooltip each time it runs. This way the shortcut shown
 * always matches the current binding for resetting audio playback.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.event.WidgetMouseEvent
import com.telvifen.util.NameUtils
import app.text.Messages

internal class UpdateShortcutTooltip(
    private val button: CIconButton,
    private val palette: InternalCtrl_TimelinePalette
) : (WidgetMouseEvent) -> Unit {

    override fun invoke(e: WidgetMouseEvent) = whenUpdateShortcutTooltip(e)

    private fun whenUpdateShortcutTooltip(e: WidgetMouseEvent) {
        // The tooltip pairs a translated message with the shortcut text as its description.
        val shortcutText = NameUtils.buildTooltipHtml(
            Messages.instance.translate("CUB3-1163"),
            description = palette.shortcuts.getShortcutString(ActionIds.commandResetAudioPlayback) ?: ""
        )
        button.setToolTipText(shortcutText)
    }

}
