package com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.effector

import com.telvifen.cubism.doc.animation.paramCtrl.track.ParamCtrlTrackInstance
import com.telvifen.graphics3d.type.GVector2

/** Gives the positions of a marker's points (track coordinates) as a track instance shows the model. */
interface MarkerPositionProvider {
    /**
     * One position per point of the marker, in the marker's point order.
     */
    fun getMarkerPositions(trackInstance: ParamCtrlTrackInstance): List<GVector2>
}
