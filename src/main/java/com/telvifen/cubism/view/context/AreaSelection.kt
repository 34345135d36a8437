package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds

/** The command of the menu entry CUBI-0370. */
object AreaSelection {
    /**
     * Sends lockNotSelectedParts; the source is not read.
     */
    fun execute(view: CEViewContext, source: EventSource) = view.completePack.actionPerformed(ActionIds.lockNotSelectedParts())
}
