package com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.movie.track.IHoverAbleForAnimation
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.effector.MarkerPositionProvider
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlPoint.AParamCtrlPoint
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlTargetAssessor.AParamCtrlTargetAssessor
import com.telvifen.cubism.doc.animation.paramCtrl.scene.IParamCtrlSceneInstance
import com.telvifen.cubism.doc.animation.paramCtrl.track.ParamCtrlTrackInstance
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.SerializableClass
import com.telvifen.type.CTrackGuid
import com.telvifen.type.Guid
import com.telvifen.type.ParamCtrlMarkerGuid
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import java.awt.Color

/**
 * A parameter controller marker: points on the model of a track, and the parameters that move
 * them. Dragging the marker (or linking it to a target marker through
 * [paramCtrlTargetAssessor]) sets those parameters so the points go where they are wanted.
 */
@SerializableClass
abstract class AParamCtrlMarkerSource : ICopyable, MarkerPositionProvider, IHoverAbleForAnimation {

    /**
     * Each new marker gets a fresh guid. reinit keeps the source's guid unless the copy is a
     * duplicate.
     */
    var guid: ParamCtrlMarkerGuid = ParamCtrlMarkerGuid()
        protected set

    /** The track of the marker. */
    @get:JvmName("trackGuid_")
    var trackGuid: CTrackGuid = CTrackGuid.none()
        protected set

    /**
     * Kotlin would also name the property getter getTrackGuid. The JvmName on it avoids a JVM
     * clash with this function.
     */
    fun getTrackGuid(): CTrackGuid = trackGuid

    var name: String = ""

    /** A locked marker cannot be picked on the canvas. */
    var isSelectLock: Boolean = false

    /** The parameters the marker moves. */
    val controlParamIds: ArrayList<CParameterId> = ArrayList()

    /** The link to a target marker; null for a marker only dragged by hand. */
    var paramCtrlTargetAssessor: AParamCtrlTargetAssessor? = null

    /** The points of the marker, in order. */
    protected val points: ArrayList<AParamCtrlPoint> = ArrayList()

    constructor()

    constructor(trackGuid: CTrackGuid, points: List<AParamCtrlPoint>, name: String) {
        this.trackGuid = trackGuid
        this.points.addAll(points)
        this.name = name
    }

    /** The guids of the points of the marker. */
    val allParamCtrlPointGuids: List<Guid>
        get() = points.map { it.guid }

    /**
     * The live list, not a copy, so callers see later changes such as reverseDirection.
     */
    val paramCtrlPoints: List<AParamCtrlPoint>
        get() = points

    override fun getMarkerPositions(trackInstance: ParamCtrlTrackInstance): List<GVector2> =
        points.map { it.getReferenceLocalPos(trackInstance) }

    /**
     * The point of the marker nearest [canvasPos], in canvas coordinates, as [sceneInstance] shows
     * its track; null when the track is not shown there.
     */
    fun getNearestCanvasPos(canvasPos: GVector2, sceneInstance: IParamCtrlSceneInstance?): GVector2? {
        val trackInstance = sceneInstance?.getParamCtrlTrackInstance(trackGuid) ?: return null
        // Null also when the marker has no points.
        return getMarkerPositions(trackInstance)
            .map { trackInstance.trackToCanvasMat.transformVector3(it.toVector3()).toVector2() }
            .minByOrNull { it.distance(canvasPos) }
    }

    /** Puts the points of [map] in place of their keys (after the points were copied). */
    fun remapPoints(map: Map<AParamCtrlPoint, AParamCtrlPoint>) {
        // Points not in [map] stay as they are, and the order is kept.
        for (i in points.indices) map[points[i]]?.let { points[i] = it }
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        if (source !is AParamCtrlMarkerSource) throw IllegalStateException("reinit type mismatch : $source")
        // A duplicate gets a fresh guid so it is not taken for its source. Other copies keep the
        // guid, so links made by guid still find the marker.
        guid = if (param.isDuplicate()) ParamCtrlMarkerGuid() else source.guid
        trackGuid = source.trackGuid
        name = source.name
        isSelectLock = source.isSelectLock
        controlParamIds.clear()
        controlParamIds.addAll(source.controlParamIds)
        // The link is deep-copied, so the copy does not share the source's assessor object.
        paramCtrlTargetAssessor = source.paramCtrlTargetAssessor?.deepCopy(param) as AParamCtrlTargetAssessor?
        points.clear()
        // The points are the source's own objects. A set copying its points swaps them afterwards
        // with remapPoints.
        points.addAll(source.points)
    }

    override fun toString(): String = "${javaClass.simpleName}($name)"

    /** The marker's name, shown while the pointer is over it. */
    override val hoverName: String
        get() = name

    override val hoverGuid: Guid
        get() = guid

    override val hoverNameColor: Color
        get() = FlatLaFCommon.theme.textHighlightColor()
}
