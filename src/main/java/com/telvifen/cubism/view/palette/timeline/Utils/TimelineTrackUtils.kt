package com.telvifen.cubism.view.palette.timeline.Utils

import com.telvifen.cubism.doc.animation.paramCtrl.track.IParamCtrlSupportedTrackSource

/**
 * Track operations of the timeline used by the application actions.
 */
object TimelineTrackUtils {
    /**
     * Delegates to ParamCtrlTimelineUtils; TimelineUtil and TrackSourceUpdater reach the same
     * reset.
     */
    fun resetTrackSources(list: List<IParamCtrlSupportedTrackSource>) = ParamCtrlTimelineUtils.resetTrackSources(list)
}
