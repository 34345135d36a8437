package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.event.ActionEventWrapper

/**
 * Forwards the menu click to the [ActionIds.resizeToFitContent] command; the event itself is not
 * read.
 */
internal class ResizeToFitContentMenuAction(private val owner: ModelingContextMenu) : (ActionEventWrapper) -> Unit {

    override fun invoke(event: ActionEventWrapper) {
        // The id is fixed; the pack's handler decides what is resized.
        owner.completePack.actionPerformed(ActionIds.Companion.resizeToFitContent())
    }

}
