/*
 * Stateless selector that maps a marker source to its track guid, returned as Any?.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.AParamCtrlMarkerSource

internal object TrackGuidSelector : (AParamCtrlMarkerSource) -> Any? {
    override fun invoke(s:AParamCtrlMarkerSource) : Any? {
        return selectGuid(s)
    }

    fun selectGuid(s:AParamCtrlMarkerSource) : Any? {
        return s.getTrackGuid()
    }
}
