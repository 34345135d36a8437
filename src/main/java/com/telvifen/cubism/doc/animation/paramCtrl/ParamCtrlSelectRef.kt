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

    /**
     * Equal refs always share a marker, so a hash of the marker alone is consistent with this
     * equality.
     */
    override fun equals(other: Any?): Boolean =
        other is ParamCtrlSelectRef && other.markerSource === markerSource && other.trackInstance === trackInstance

    override fun hashCode(): Int = markerSource.hashCode()

    /** The track the marker is on ([trackInstance]). */
    val track: ParamCtrlTrackInstance
        get() = trackInstance

    /** Where a drag last asked the marker to go (canvas coordinates); null outside a drag. */
    private var goalPosOnCanvas: GVector2? = null

    /** Where the marker is being moved to; outside a drag, where its first point lies (canvas coordinates). */
    val currentGoalPosOnCanvas: GVector2
        get() = goalPosOnCanvas ?: trackInstance.trackToCanvasMat.transformVector2(pos)

    /** Moves the marker so that its first point goes to [posOnCanvas]. */
    fun moveToCanvas(posOnCanvas: GVector2) {
        // The goal is stored before solving, so currentGoalPosOnCanvas reports the requested place
        // even when the parameter ranges keep the point from reaching it.
        goalPosOnCanvas = GVector2(posOnCanvas)
        // Weight 1: solved straight for the target.
        moveToOnLocal(trackInstance.canvasToTrackMat.transformVector2(posOnCanvas), 1f)
    }

    /** Ends the drag: the goal is dropped, so the marker is read from its points again. */
    fun setVolatile() {
        goalPosOnCanvas = null
    }
}
