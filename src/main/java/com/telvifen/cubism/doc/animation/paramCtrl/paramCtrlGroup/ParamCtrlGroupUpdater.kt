package com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlGroup

import com.telvifen.cubism.doc.animation.paramCtrl.ParamCtrlSelectRef
import com.telvifen.cubism.view.context.actionManager.MovieTrackActionManager

/**
 * Brings the parameter controllers of a scene up to date after an action on markers ended: the
 * controller attributes of the tracks whose markers were moved and the calculation order.
 */
object ParamCtrlGroupUpdater {
    fun onActionEnd(actionManager: MovieTrackActionManager) {
        // Each track is taken once, even when several of its points were moved.
        val tracks = actionManager.selector.selectedPoints
            .filterIsInstance<ParamCtrlSelectRef>()
            .map { it.trackInstance.controllableTrackSource }
            .distinct()
        if (tracks.isEmpty()) return
        for (track in tracks) {
            // Marked dirty first, so the next read of the track's groups rebuilds them from the
            // moved markers.
            track.paramCtrlGrpSet.setDirty()
            track.resetAttrParamCtrlGroup()
        }
        val scene = actionManager.scene.source
        // The order is refreshed once for the whole scene, after every track was updated.
        scene.paramCtrlCalculationOrderSet.refresh(scene)
        actionManager.refreshView()
    }
}
