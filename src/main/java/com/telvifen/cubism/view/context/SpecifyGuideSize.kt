/*
 * Sends the guideSettings command to the view's pack; the event source is not read.
 */
package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds

/** Opens the guide settings. */
object SpecifyGuideSize {
    fun show(view: CEViewContext, source: EventSource) {
        view.completePack.actionPerformed(ActionIds.guideSettings())
    }
}
