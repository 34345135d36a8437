package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds

/** The command of the menu entry CUBI-0369. */
object HideNotSelectedParts {
    /**
     * [source] is not read.
     */
    fun execute(view: CEViewContext, source: EventSource) = view.completePack.actionPerformed(ActionIds.hideNotSelectedParts())
}
