package com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker

import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.movie.core.FramePos
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlPoint.AParamCtrlPoint
import com.telvifen.cubism.view.context.actionManager.MovieTrackActionManager
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CTrackGuid

/**
 * Picking and showing parameter controller markers on the scene canvas.
 */
object ParamCtrlMarkerHelper {
    /** Pick radius around the cursor, in pixels of the view. */
    private const val PICK_RADIUS_PIXELS = 8f

    /** The line being drawn by the line tool (canvas coordinates): from its start point to the cursor. */
    var linePreview: Pair<GVector2, GVector2>? = null
        /**
         * Set only by showLinePreview. Null when the track of the start point is not shown.
         */
        private set

    /**
     * Whether [marker] takes effect at [time] in [scene]: its track is shown then and the
     * marker's weight there is above zero.
     */
    fun isActive(marker: AParamCtrlMarkerSource, scene: CSceneSource, time: FramePos): Boolean {
        val track = scene.getTrackSource(marker.trackGuid) ?: return false
        // A hidden track, or a frame outside the track's range, never takes effect.
        if (!track.visibleInHierarchy || !track.isInRange(time.framePos)) return false
        // The weight is the float attribute whose guid equals the marker's guid. A marker without
        // such an attribute takes effect whenever its track does.
        val weight = track.effectManager.effectList
            .flatMap { it.attrList.toList() }
            .firstOrNull { it.guid == marker.guid } as? com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
        // A weight of zero or less turns the marker off at that frame.
        return weight == null || weight.getDoubleValue(time.framePos) > 0.0
    }

    /** Whether [canvasPos] lies within the pick radius of the cursor. */
    fun isNearCursor(manager: MovieTrackActionManager, canvasPos: GVector2): Boolean =
        isNearPos(manager, canvasPos, manager.mousePos)

    /** Whether [a] and [b] (canvas coordinates) lie within the pick radius of each other. */
    fun isNearPos(manager: MovieTrackActionManager, a: GVector2, b: GVector2): Boolean =
        a.distance(b) <= PICK_RADIUS_PIXELS * manager.pixelScale()

    /** Shows the line from [start] (a point of track [trackGuid]) to the cursor while a line marker is drawn. */
    fun showLinePreview(manager: MovieTrackActionManager, start: AParamCtrlPoint, trackGuid: CTrackGuid) {
        // Without a shown track the preview is cleared, so no line is drawn.
        val trackInstance = manager.scene.getParamCtrlTrackInstance(trackGuid)
        linePreview = trackInstance?.let {
            val from = it.trackToCanvasMat.transformVector3(start.getReferenceLocalPos(it).toVector3()).toVector2()
            from to manager.mousePos
        }
        manager.refreshView()
    }
}
