package com.telvifen.cubism.view.context.boundingBox

import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.MovieTrackActionManager
import com.telvifen.graphics3d.type.GRectF

/**
 * The bounding box of the selection of a scene: around the selected visual tracks (models,
 * images, scenes) as they are placed on the canvas at the scene's current frame. It is never
 * turned.
 */
class CBoundingBox_forScene : ACBoundingBox() {

    override fun calcBoundingRect(context: ActionContext): GRectF? {
        val pack = context as? MovieTrackActionManager ?: return null
        // Tracks without a canvas placement are left out; if none remains, the result is null.
        return pack.getVisualTracks()
            .mapNotNull { track -> track.trackToCanvasAffine?.let { track.source.getBounds(pack.currentTime2, it) } }
            .reduceOrNull { a, b -> GRectF(a).union(b) }
    }
}
