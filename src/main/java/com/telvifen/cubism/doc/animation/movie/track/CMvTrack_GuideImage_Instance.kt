/*
 * Keeps one child image entity in step with the guide image for the current frame: each update
 * asks the source for that frame's image, and only a change of object identity disposes the old
 * entity and builds a new one.
 */
package com.telvifen.cubism.doc.animation.movie.track

import com.telvifen.cubism.doc.animation.movie.core.FramePos
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics3d.geometry.GImageEntity
import com.telvifen.graphics3d.texture.GTexture2D
import com.telvifen.graphics3d.type.GRectF
import java.awt.image.BufferedImage

/**
 * The entity of a guide track: the image of the sequence for the current frame, centred on the
 * track origin.
 */
class CMvTrack_GuideImage_Instance(override val source: CMvTrack_GuideImage_Source) : ICMvTrack_Instance(source.name) {

    private var shown: BufferedImage? = null
    private var entity: GImageEntity? = null

    override fun updateTrackInstance_testImpl(canvasView: CEViewContext?, framePos: FramePos, trackRef: TrackReference) {
        super.updateTrackInstance_testImpl(canvasView, framePos, trackRef)
        val image = source.imageAt(framePos.framePos)
        // Frames past the end of the sequence keep getting the last image, so nothing is rebuilt
        // there.
        if (image !== shown) {
            entity?.let {
                children.remove(it)
                it.dispose()
            }
            // A null image (an unreadable sequence) leaves no entity; otherwise the rectangle is
            // centred, e.g. a 200-wide image spans x from -100 to 100.
            entity = image?.let { img ->
                GImageEntity(source.name, GTexture2D(CWritableImage(img)), true,
                    GRectF(-img.width / 2f, -img.height / 2f, img.width.toFloat(), img.height.toFloat()))
                    .also { children.add(it) }
            }
            shown = image
        }
    }
}
