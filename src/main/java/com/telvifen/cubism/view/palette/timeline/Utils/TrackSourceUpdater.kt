package com.telvifen.cubism.view.palette.timeline.Utils

import com.telvifen.cubism.doc.animation.paramCtrl.track.IParamCtrlSupportedTrackSource

/**
 * Brings the parameter control of tracks up to date after their groups, markers or targets changed.
 */
object TrackSourceUpdater {
    /**
     * Delegates to ParamCtrlTimelineUtils, as TimelineTrackUtils and TimelineUtil do.
     */
    fun resetTrackSources(list: List<IParamCtrlSupportedTrackSource>) = ParamCtrlTimelineUtils.resetTrackSources(list)
}
