/*
 * Calls ParamCtrlGroupLoader.loadInWindow for the track, with the main frame of the controller
 * pack's main frame controller as the window.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlGroup.ParamCtrlGroupLoader
import com.telvifen.cubism.doc.animation.paramCtrl.track.IParamCtrlSupportedTrackSource
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.window.CWindow

class MainFrameTrackAction(
    private val handler: TimelineMouseHandler,
    private val track: ICMvTrack_Source,
) : Function1<ActionEventWrapper, Unit> {
    /**
     * Both casts throw if the track is not an IParamCtrlSupportedTrackSource or if the main frame
     * is not a CWindow.
     */
    override fun invoke(event: ActionEventWrapper) {
        // Exports the group over the main frame window.
        ParamCtrlGroupLoader.loadInWindow(
            this.track as IParamCtrlSupportedTrackSource,
            this.handler.controller.pack.mainFrameCtrl.mainFrame as CWindow,
        )
    }
}
