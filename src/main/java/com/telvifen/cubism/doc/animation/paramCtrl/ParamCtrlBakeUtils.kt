package com.telvifen.cubism.doc.animation.paramCtrl

import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.paramCtrl.track.IParamCtrlSupportedTrackSource

/**
 * Baking of parameter controllers: whether a scene has any, and bringing what depends on them up
 * to date after the tracks changed.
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
}
