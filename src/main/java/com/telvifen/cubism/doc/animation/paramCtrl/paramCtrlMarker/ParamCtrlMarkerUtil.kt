package com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker

import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.movie.core.FramePos
import com.telvifen.cubism.doc.animation.paramCtrl.scene.IParamCtrlTrackSourceProvider
import com.telvifen.cubism.view.context.actionManager.MovieTrackActionManager
import com.telvifen.graphics3d.type.GVector2

/**
 * Whether a marker's icon is shown and hit on the scene canvas.
 */
object ParamCtrlMarkerUtil {
    /** Whether the icon of [marker] is shown at [time]: the marker is in the scene of [provider] and takes effect then. */
    fun isCurrentShowIconImage(marker: AParamCtrlMarkerSource, provider: IParamCtrlTrackSourceProvider, time: FramePos): Boolean {
        // Outside a scene there is no time range or weight to check, so the icon shows whenever
        // the provider has the marker's track.
        val scene = provider as? CSceneSource ?: return provider.getParamCtrlTrackSource(marker.trackGuid) != null
        return ParamCtrlMarkerHelper.isActive(marker, scene, time)
    }

    /** Whether the cursor of [actionManager] hits an icon at [canvasPos]. */
    fun isHitCanvasPos(actionManager: MovieTrackActionManager, canvasPos: GVector2): Boolean =
        ParamCtrlMarkerHelper.isNearCursor(actionManager, canvasPos)
}
