/*
 * Menu callback that opens the bookmark copy dialog for one track, over the window from
 * GuiUtils.findCxWindow and with the pack of the handler's controller.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.IParameterBookmarkHolder
import com.telvifen.cubism.view.palette.scene.parameterBookmark.copyUi.BookmarkCopyDialog
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.util.GuiUtils

class BookmarkCopyAction(
    private val handler: TimelineMouseHandler,
    private val track: ICMvTrack_Source,
) : Function1<ActionEventWrapper, Unit> {
    override fun invoke(event: ActionEventWrapper) {
        // Throws before the dialog opens if no window is found or if the track is not an
        // IParameterBookmarkHolder.
        BookmarkCopyDialog.openCopyDialog(
            GuiUtils.findCxWindow()!!,
            this.handler.controller.pack,
            this.track as IParameterBookmarkHolder,
        )
    }
}
