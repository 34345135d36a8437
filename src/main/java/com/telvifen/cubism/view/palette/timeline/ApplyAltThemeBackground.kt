/*
 * Mouse handler that sets a button menu's background to the theme's normal background colour and
 * ignores the event. ApplyThemeBackground is its counterpart and sets the highlight colour.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.type.CColor
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.event.WidgetMouseEvent
import com.telvifen.ui.menu.CButtonMenu

internal class ApplyAltThemeBackground(
    private val menu: CButtonMenu
) : (WidgetMouseEvent) -> Unit {

    override fun invoke(e: WidgetMouseEvent) {
        applyAltThemeBackground(e)
    }

    private fun applyAltThemeBackground(e: WidgetMouseEvent) {
        // The colour is read from the theme on each call, so a theme change shows the next time
        // this runs.
        menu.backgroundColor = CColor(FlatLaFCommon.theme.normalBackground())
    }

}
