/*
 * Calls ParamCtrlGroupLoader.load for the track, without the window argument that
 * MainFrameTrackAction passes to loadInWindow.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlGroup.ParamCtrlGroupLoader
import com.telvifen.cubism.doc.animation.paramCtrl.track.IParamCtrlSupportedTrackSource
import com.telvifen.ui.event.ActionEventWrapper

class ParamCtrlGroupAction(private val track: ICMvTrack_Source) :
    Function1<ActionEventWrapper, Unit> {
    override fun invoke(event: ActionEventWrapper) {
        // The cast throws if the track does not implement IParamCtrlSupportedTrackSource.
        ParamCtrlGroupLoader.load(this.track as IParamCtrlSupportedTrackSource)
    }
}
