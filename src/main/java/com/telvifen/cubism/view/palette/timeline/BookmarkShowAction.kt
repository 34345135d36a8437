/*
 * On each invocation, copies parameter bookmarks within the animation of the track's scene source,
 * passing that scene source's GUID first and the track's own GUID last; the event argument is not
 * read.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.view.palette.scene.parameterBookmark.ParameterBookmarkCopier
import com.telvifen.ui.event.ActionEventWrapper

class BookmarkShowAction(private val track: ICMvTrack_Source) :
    Function1<ActionEventWrapper, Unit> {
    override fun invoke(event: ActionEventWrapper) {
        val anim = this.track.sceneSource.animation
        val parameterHolderSourceGUID = this.track.sceneSource.guid
        ParameterBookmarkCopier.copyBookmarks(
            anim,
            parameterHolderSourceGUID,
            this.track.guid,
        )
    }
}
