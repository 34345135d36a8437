package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds

/** Adds a horizontal and a vertical guide crossing at the clicked position. */
object AddSector {
    fun execute(view: CEViewContext, source: EventSource, position: Map<String, Any>) {
        // Copies the position map. Both guides come from the one addGuides command; source is not
        // read.
        view.completePack.actionPerformed(ActionIds.addGuides(), HashMap<Any?, Any?>(position))
    }
}
