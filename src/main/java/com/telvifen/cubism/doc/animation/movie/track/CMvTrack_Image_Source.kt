/*
 * Links a track to an image resource and exposes the image for drawing and for bounds. The
 * instance it creates reads the image on each update, and getBounds centres the same image on the
 * origin point. Copies point to the same resource, and replacing the resource resets the name and
 * marks the track dirty.
 */
package com.telvifen.cubism.doc.animation.movie.track

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.movie.core.FramePos
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_VisualDefault
import com.telvifen.cubism.doc.animation.movie.track.resource.CResource_Linked_Image
import com.telvifen.cubism.doc.animation.movie.track.resource.ICResourceRef
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.serialize.SerializableClass
import com.telvifen.type.CTrackGuid
import java.awt.image.BufferedImage

/**
 * A track showing an image file (a linked [CResource_Linked_Image]) centred on its origin.
 */
@SerializableClass
class CMvTrack_Image_Source : ICMvTrack_Linked<Any?> {

    @Deprecated("for serialize")
    constructor() : super()

    constructor(sceneSource: CSceneSource, name: String, resource: CResource_Linked_Image<*>) :
        super(sceneSource, name, CTrackGuid()) {
        @Suppress("UNCHECKED_CAST")
        setResource(resource as ICResourceRef<Any?>)
        val effect = CMvEffect_VisualDefault(this, auto_created = true)
        effectManager.addEffect(effect)
        visualEffect = effect
        setup(sceneSource)
    }

    /** The image, or null when its file cannot be read. */
    val image: BufferedImage?
        get() = if (isResourceFileExists && resourceRef.isValid) resourceRef.data as? BufferedImage else null

    /** Links the track to [resource] (another image file). */
    fun replaceImageResource(resource: CResource_Linked_Image<*>) {
        @Suppress("UNCHECKED_CAST")
        setResource(resource as ICResourceRef<Any?>)
        // resetName runs after setResource, so it sees the new resource.
        resetName()
        setDirty()
    }

    override fun createInstance(): CMvTrack_Image_Instance = CMvTrack_Image_Instance(this)

    override fun getBounds(framePos: FramePos): GRectF {
        // Without a readable image, the base class's bounds are used.
        val img = image ?: return super.getBounds(framePos)
        // Centred on the origin: a 100x50 image at origin (10, 20) gives x -40, y -5, width 100
        // and height 50.
        return GRectF(originPoint.x - img.width / 2f, originPoint.y - img.height / 2f, img.width.toFloat(), img.height.toFloat())
    }

    override fun deepCopy(param: CopyParam): CMvTrack_Image_Source {
        // Made with the serialization constructor, so all of its state comes from reinit.
        val copy = CMvTrack_Image_Source()
        copy.reinit(this, param)
        return copy
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        if (source !is CMvTrack_Image_Source) throw IllegalStateException("reinit type mismatch : $source")
        super.reinit(source, param)
        // The copy points to the same resource guid; the resource itself is not copied.
        _resourceGuid = source._resourceGuid
    }
}
