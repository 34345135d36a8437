package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds

/** The command of the menu entry CUBI-0135. */
object DoCreate {
    /**
     * Forwards ActionIds.deleteCommandId() to the pack; [source] is not read.
     */
    fun execute(view: CEViewContext, source: EventSource) = view.completePack.actionPerformed(ActionIds.deleteCommandId())
}
