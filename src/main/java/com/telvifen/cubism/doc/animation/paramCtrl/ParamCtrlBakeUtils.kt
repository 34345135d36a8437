package com.telvifen.cubism.doc.animation.paramCtrl

import com.telvifen.cubism.doc.animation.CSceneInstance
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.track.CParameterIdParser
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.AParamCtrlMarkerSource
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.ParamCtrlMarkerHelper
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlPoint.ArtMeshParamCtrlPoint
import com.telvifen.cubism.doc.animation.paramCtrl.track.IParamCtrlSupportedTrackSource
import com.telvifen.cubism.doc.animation.paramCtrl.track.ParamCtrlTrackInstance
import com.telvifen.graphics3d.type.GVector2

/**
 * Baking of parameter controllers: whether a scene has any, bringing what depends on them up to
 * date after the tracks changed, and writing what they give as keys of the parameters they move.
 */
object ParamCtrlBakeUtils {
    /** Whether [scene] has a track with parameter controller markers. */
    fun isBakeable(scene: CSceneSource): Boolean =
        scene.allTracks.filterIsInstance<IParamCtrlSupportedTrackSource>().any { it.paramCtrlGrpSet.paramCtrlMarkerList.isNotEmpty() }

    /** Refits the controller attributes of every track of [scene] and works the calculation order out again. */
    fun rebake(scene: CSceneSource) {
        val tracks = scene.allTracks.filterIsInstance<IParamCtrlSupportedTrackSource>()
        for (track in tracks) track.resetAttrParamCtrlGroup()
        scene.paramCtrlCalculationOrderSet.refresh(scene)
        for (track in scene.allTracks) track.setDirty()
    }

    /**
     * Keys, at every frame of [scene] where a marker takes effect, the parameters it moves with the
     * values its solver gives (the groups in their calculation order): the marker's first point is
     * brought to the first point of the marker it follows, or, without one, to where it was put;
     * its weight there blends the solved values with those of the keys. One edit that can be undone.
     */
    fun bake(scene: CSceneSource) {
        // The order and the controller attributes are brought up to date before any frame is
        // evaluated.
        rebake(scene)
        val instance = scene.instanceProviderForCalculation as CSceneInstance
        instance.resetInstance_testImpl()
        val keys = ArrayList<Triple<CMvAttrF, Int, Float>>()
        // The range is inclusive, so duration + 1 frames are baked.
        for (frame in 0..scene.movieInfo.duration) {
            instance.update(null, frame)
            // Order matters here. A marker following another track's marker reads that track's
            // positions as already solved for this frame.
            for (info in scene.paramCtrlCalculationOrderSet.calcGroupInfoList) {
                val group = info.getParamCtrlGroupFromScene(scene) ?: continue
                val trackInstance = instance.getParamCtrlTrackInstance(info.trackGuid) ?: continue
                val track = trackInstance.controllableTrackSource
                for (marker in group.paramCtrlMarkerList) {
                    if (!ParamCtrlMarkerHelper.isActive(marker, scene, instance.currentTime)) continue
                    val target = targetOf(marker, trackInstance, instance) ?: continue
                    // This is taken before solving, because moveMarker writes the solved values
                    // into the same parameter set.
                    val before = marker.controlParamIds.associateWith { trackInstance.parameterSet[it]?.value }
                    ParamCtrlSolver.moveMarker(marker, trackInstance, target)
                    // Without a weight attribute the solved values are taken in full. Example:
                    // from 0.2, solved 0.8, weight 0.5 gives a key of 0.5.
                    val weight = (track.paramCtrlGrpEffect?.attrList?.firstOrNull { it.guid == marker.guid } as? CMvAttrF)
                        ?.getDoubleValue(frame)?.toFloat() ?: 1f
                    for (attr in track.keyParam?.attrList.orEmpty().filterIsInstance<CMvAttrF>()) {
                        // Only parameters this marker controls are keyed; ids that do not parse
                        // are skipped.
                        val id = CParameterIdParser.parse(attr.id)?.takeIf { it in before } ?: continue
                        val from = before[id] ?: continue
                        val solved = trackInstance.parameterSet[id]?.value ?: continue
                        // Keys are only collected here and written after the loop, so every frame
                        // is solved from the keys as they were before the bake.
                        keys.add(Triple(attr, frame, from + (solved - from) * weight))
                    }
                }
            }
        }
        val editMode = scene.editMode
        // Without an edit mode the keys are still written, but no undo step is recorded.
        val undo = editMode?.beginEdit("Bake Parameter Controllers")
        // The effect undo steps are prepared before any value changes.
        for (track in scene.allParamCtrlTrackSource) undo?.plusAssign(track.trackSource.handler.prepareEffectUndo())
        for ((attr, frame, value) in keys) attr.setValueAuto(frame, value)
        for (track in scene.allTracks) track.setDirty()
        editMode?.endEdit(false, null)
    }

    /** Where the first point of [marker] is brought (track coordinates of [trackInstance]); null when there is no such place. */
    private fun targetOf(marker: AParamCtrlMarkerSource, trackInstance: ParamCtrlTrackInstance, scene: CSceneInstance): GVector2? {
        // Without a link, the target is the stored position of the first point, and only when that
        // point is an art mesh point.
        val link = marker.paramCtrlTargetAssessor ?: return (marker.paramCtrlPoints.firstOrNull() as? ArtMeshParamCtrlPoint)?.pos
        val targetInstance = scene.getParamCtrlTrackInstance(link.targetTrackGuid) ?: return null
        val target = targetInstance.controllableTrackSource.paramCtrlGrpSet.getParamCtrlMarker(link.targetParamCtrlMarkerGuid) ?: return null
        val pos = target.getMarkerPositions(targetInstance).firstOrNull() ?: return null
        // The position goes from the followed track's coordinates to canvas coordinates, then into
        // this track's coordinates.
        return trackInstance.canvasToTrackMat.transformVector2(targetInstance.trackToCanvasMat.transformVector2(pos))
    }
}
