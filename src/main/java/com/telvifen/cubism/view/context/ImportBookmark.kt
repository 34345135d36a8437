package com.telvifen.cubism.view.context

/** Opens the parameter bookmark window, where bookmarks are imported and edited. */
object ImportBookmark {
    fun execute(view: CEViewContext, source: EventSource) {
        // A literal command id, not one taken from ActionIds.
        view.completePack.actionPerformed("CMD_PARAMETER_BOOKMARKS")
    }
}
