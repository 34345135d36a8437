/*
 * Calls switchScene on the document of the scene that a scene track refers to.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Scene_Source
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.ui.event.ActionEventWrapper

class SceneSwitchAction(private val track: ICMvTrack_Source) :
    Function1<ActionEventWrapper, Unit> {
    /**
     * The cast requires a CMvTrack_Scene_Source, and a null document skips the call without error.
     */
    override fun invoke(event: ActionEventWrapper) {
        (this.track as CMvTrack_Scene_Source).resourceSceneSource.document?.switchScene()
    }
}
