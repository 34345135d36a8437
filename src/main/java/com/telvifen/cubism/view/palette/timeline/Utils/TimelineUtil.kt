/*
 * Forwards track source resets and marker-based row expansion to ParamCtrlTimelineUtils, keeping
 * no state and adding no steps of its own.
 */
package com.telvifen.cubism.view.palette.timeline.Utils

import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.AParamCtrlMarkerSource
import com.telvifen.cubism.doc.animation.paramCtrl.track.IParamCtrlSupportedTrackSource

/**
 * Timeline operations of the parameter control marker actions.
 */
object TimelineUtil {
    /**
     * Same reset that TimelineTrackUtils and TrackSourceUpdater forward.
     */
    fun resetTrackSources(list: List<IParamCtrlSupportedTrackSource>) = ParamCtrlTimelineUtils.resetTrackSources(list)

    fun expandRowsWithGuids(list: List<AParamCtrlMarkerSource>) = ParamCtrlTimelineUtils.expandRowsWithGuids(list)
}
