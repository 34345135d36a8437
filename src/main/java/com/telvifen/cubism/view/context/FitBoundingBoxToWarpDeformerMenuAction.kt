package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.event.ActionEventWrapper

/**
 * Menu action that forwards a click to completePack as fitBoundingBoxToWarpDeformer; the event itself is never
 * read.
 */
internal class FitBoundingBoxToWarpDeformerMenuAction(
    private val menu: ModelingContextMenu
) : (ActionEventWrapper) -> Unit {
    /**
     * The id is fixed; the pack's handler decides which box and deformer are used.
     */
    private fun fitBoundingBoxToWarpDeformer(event: ActionEventWrapper) {
        this.menu.completePack.actionPerformed(ActionIds.commands.fitBoundingBoxToWarpDeformer())
    }

    override fun invoke(event: ActionEventWrapper) {
        fitBoundingBoxToWarpDeformer(event)
    }
}
