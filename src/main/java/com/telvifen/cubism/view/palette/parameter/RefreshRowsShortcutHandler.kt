/*
 * A key listener that refreshes the palette rows when a key event matches the shortcut registered
 * for the refresh-rows command, but only while the row box's panel has focus.
 */
package com.telvifen.cubism.view.palette.parameter

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.view.context.actionManager.ShortcutMatcher
import com.telvifen.cubism.view.palette.parameter.ui.RowLayoutVBox
import com.telvifen.ui.event.CKeyEvent

internal class RefreshRowsShortcutHandler(
    private val box: RowLayoutVBox,
    private val palette: ParameterPalette
) : (CKeyEvent) -> Unit {
    fun onShortcut(e: CKeyEvent) {
        if (box.jPanel.hasFocus()) {
            // Returns without action when no shortcut string is assigned to that command.
            val sc = palette.completePack.getShortcutString(ActionIds.CommandIds.refreshRowsShortcut) ?: return

            if (ShortcutMatcher(sc).matches(e)) {
                palette.refreshRows()
            }
        }
    }

    override fun invoke(event: CKeyEvent) {
        this.onShortcut(event)
    }
}
