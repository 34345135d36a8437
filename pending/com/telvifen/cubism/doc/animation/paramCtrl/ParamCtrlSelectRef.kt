package com.telvifen.cubism.doc.animation.paramCtrl

import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.AParamCtrlMarkerSource
import com.telvifen.cubism.doc.animation.paramCtrl.track.ParamCtrlTrackInstance
import com.telvifen.doc.selection.IPointRef
import com.telvifen.graphics3d.type.GVector2

/**
 * A marker selected as a whole: moving it sets the parameters it controls so that its first point
 * goes where it is moved (the values are shown on the track instance).
 */
class ParamCtrlSelectRef(
    val markerSource: AParamCtrlMarkerSource,
    val trackInstance: ParamCtrlTrackInstance
) : IPointRef {

    override val owner: AParamCtrlMarkerSource
        get() = markerSource

    fun paramCtrl(): AParamCtrlMarkerSource = markerSource

    /** Where the marker's first point lies now (track coordinates). */
    override val pos: GVector2
        get() = markerSource.getMarkerPositions(trackInstance).firstOrNull() ?: GVector2(0f, 0f)

    override fun moveToOnLocal(posOnLocal: GVector2, weight: Float) {
        val target = if (weight >= 1f) posOnLocal else pos.interpolate(posOnLocal, weight)
        ParamCtrlSolver.moveMarker(markerSource, trackInstance, target)
    }

    override fun equals(other: Any?): Boolean =
        other is ParamCtrlSelectRef && other.markerSource === markerSource && other.trackInstance === trackInstance

    override fun hashCode(): Int = markerSource.hashCode()
}
