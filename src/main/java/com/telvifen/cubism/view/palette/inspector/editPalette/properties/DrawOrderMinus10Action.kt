/*
 * Handler that calls calc(-10) on the given DrawOrderSelectableUiFactory when invoked as a
 * function or through actionPerformed; the event is ignored.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties

import com.telvifen.ui.event.ActionEventWrapper

internal class DrawOrderMinus10Action(private val target: DrawOrderSelectableUiFactory) : (ActionEventWrapper) -> Unit {
    fun actionPerformed(e: ActionEventWrapper) {
        target.calc(-10)
    }

    override fun invoke(e: ActionEventWrapper) {
        actionPerformed(e)
    }
}
