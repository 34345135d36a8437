package com.telvifen.cubism.doc.animation.paramCtrl

import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.AParamCtrlMarkerSource
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlPoint.ArtMeshParamCtrlPoint
import com.telvifen.cubism.doc.animation.paramCtrl.track.ParamCtrlTrackInstance
import com.telvifen.cubism.view.context.actionManager.MovieTrackActionManager
import com.telvifen.doc.selection.IPointRef
import com.telvifen.graphics3d.type.GVector2

/**
 * A selectable point of a marker on an art mesh: moving it puts the point elsewhere on the mesh.
 */
class ParamCtrlRef(
    val markerSource: AParamCtrlMarkerSource,
    val point: ArtMeshParamCtrlPoint,
    trackInstance: ParamCtrlTrackInstance
) : IPointRef {

    /** The instance of the track the marker is on. */
    var trackInstance: ParamCtrlTrackInstance = trackInstance
        private set

    /** The marker the point belongs to. */
    override val owner: AParamCtrlMarkerSource
        get() = markerSource

    fun paramCtrl(): AParamCtrlMarkerSource = markerSource

    /** Where the point lies now (track coordinates). */
    override val pos: GVector2
        get() = point.getReferenceLocalPos(trackInstance)

    override fun moveToOnLocal(posOnLocal: GVector2, weight: Float) {
        // A weight of 1 or more moves all the way; a smaller weight moves part of the way from the
        // current position, for example 0.25 moves a quarter of the way.
        val target = if (weight >= 1f) posOnLocal else pos.interpolate(posOnLocal, weight)
        point.relocate(trackInstance, target)
    }

    /**
     * Equality uses the identity of the marker and the point but not the track instance, so a ref
     * stays equal after update. The hashCode follows the same fields.
     */
    override fun equals(other: Any?): Boolean =
        other is ParamCtrlRef && other.markerSource === markerSource && other.point === point

    override fun hashCode(): Int = 31 * markerSource.hashCode() + point.hashCode()

    /** Takes the track instance anew from the scene of [manager] (the scene may have been rebuilt since the point was selected). */
    fun update(manager: MovieTrackActionManager) {
        // If the track is gone from the scene, the old instance is kept.
        manager.scene.getParamCtrlTrackInstance(markerSource.trackGuid)?.let { trackInstance = it }
    }
}
