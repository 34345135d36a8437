/*
 * Mouse handler that sets a button menu's background to the theme's highlight colour and ignores
 * the event.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.type.CColor
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.event.WidgetMouseEvent
import com.telvifen.ui.menu.CButtonMenu

internal class ApplyThemeBackground(
    private val menu: CButtonMenu
) : (WidgetMouseEvent) -> Unit {

    override fun invoke(e: WidgetMouseEvent) {
        applyThemeBackground(e)
    }

    private fun applyThemeBackground(e: WidgetMouseEvent) {
        // The colour is read from the theme on each call rather than cached here.
        menu.backgroundColor = CColor(FlatLaFCommon.theme.highlightBackground())
    }
}
