package com.telvifen.cubism.doc.animation.movie.track

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.movie.core.FramePos
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_VisualDefault
import com.telvifen.cubism.doc.animation.movie.track.resource.CResource_Linked_GuideImages
import com.telvifen.cubism.doc.animation.movie.track.resource.ICResourceRef
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.serialize.SerializableClass
import com.telvifen.type.CTrackGuid
import java.awt.image.BufferedImage

/**
 * A guide track: a numbered image sequence (a linked [CResource_Linked_GuideImages]) shown one
 * image per frame from the track start, for tracing motion. A guide track is drawn but not
 * exported.
 */
@SerializableClass
class CMvTrack_GuideImage_Source : ICMvTrack_Linked<Any?> {

    @Deprecated("for serialize")
    constructor() : super()

    constructor(sceneSource: CSceneSource, name: String, resource: CResource_Linked_GuideImages<*>) :
        super(sceneSource, name, CTrackGuid()) {
        @Suppress("UNCHECKED_CAST")
        setResource(resource as ICResourceRef<Any?>)
        // Marks the track as a guide, which is drawn but not exported.
        setGuide(true)
        val effect = CMvEffect_VisualDefault(this, auto_created = true)
        effectManager.addEffect(effect)
        visualEffect = effect
        // One frame per image. With no readable images, the duration keeps the value it had
        // before.
        images.size.takeIf { it > 0 }?.let { duration = it }
        // Set up last, after the resource, effect and duration are in place.
        setup(sceneSource)
    }

    /** The images of the sequence; empty when they cannot be read. */
    val images: List<BufferedImage>
        get() {
            // Checked before the data is read, so a missing or invalid file gives an empty list.
            if (!isResourceFileExists || !resourceRef.isValid) return emptyList()
            @Suppress("UNCHECKED_CAST")
            return resourceRef.data as? List<BufferedImage> ?: emptyList()
        }

    /** The image shown at [frame] of the scene: one per frame from the track start, the last one held. */
    fun imageAt(frame: Int): BufferedImage? {
        val list = images
        if (list.isEmpty()) return null
        // With start 10 and 5 images, frame 12 shows image 2, frame 3 shows image 0 and frame 40
        // shows image 4.
        return list[(frame - start).coerceIn(0, list.size - 1)]
    }

    /** Links the track to [resource] (another image sequence). */
    fun replaceGuideImagesResource(resource: CResource_Linked_GuideImages<*>) {
        @Suppress("UNCHECKED_CAST")
        setResource(resource as ICResourceRef<Any?>)
        resetName()
        setDirty()
    }

    override fun createInstance(): CMvTrack_GuideImage_Instance = CMvTrack_GuideImage_Instance(this)

    override fun getBounds(framePos: FramePos): GRectF {
        // With no image, the bounds fall back to the base track's.
        val img = imageAt(framePos.framePos) ?: return super.getBounds(framePos)
        return GRectF(originPoint.x - img.width / 2f, originPoint.y - img.height / 2f, img.width.toFloat(), img.height.toFloat())
    }

    override fun deepCopy(param: CopyParam): CMvTrack_GuideImage_Source {
        val copy = CMvTrack_GuideImage_Source()
        copy.reinit(this, param)
        return copy
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        if (source !is CMvTrack_GuideImage_Source) throw IllegalStateException("reinit type mismatch : $source")
        super.reinit(source, param)
        // The copy links to the same resource as the source.
        _resourceGuid = source._resourceGuid
    }
}
