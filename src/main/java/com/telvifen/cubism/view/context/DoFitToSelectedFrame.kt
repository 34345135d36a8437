package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds

/** The command of the menu entry CUB3-0566. */
object DoFitToSelectedFrame {
    /**
     * [source] is not read.
     */
    fun execute(view: CEViewContext, source: EventSource) = view.completePack.actionPerformed(ActionIds.canvasFocusSelection())
}
