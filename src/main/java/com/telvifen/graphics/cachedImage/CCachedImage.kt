package com.telvifen.graphics.cachedImage

import com.telvifen.graphics.CImageResource
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CAffine
import com.telvifen.type.CSize
import com.telvifen.util.verify.VerifyState

/**
 * One reduced copy of a raw image held by [CCachedImageManager], with the transform that maps
 * its texture back onto the raw size.
 */
@SerializableClass
class CCachedImage {
    /**
     * Reduction denominator: 4 means 1/4 of the raw size. verify expects at least 1.
     */
    @Serialize
    private var scale = 1

    @Serialize
    private var mipmapLevel = 0

    @Serialize
    private var scaled = false

    @Serialize
    private val rawSize = CSize(0, 0)

    @Serialize
    private val transform = CAffine()

    @Serialize
    private var imageResource: CImageResource? = null

    /** True when the raw resource is used as it is and belongs to the manager */
    @Serialize
    private var shared = false

    /**
     * Runtime-only state, left out when the other fields are serialized.
     */
    @DontSerialize
    private var dirty = false

    fun getScale(): Int = scale

    fun setScale(scale: Int) {
        this.scale = scale
    }

    fun setMipmapLevel(mipmapLevel: Int) {
        this.mipmapLevel = mipmapLevel
    }

    fun setScaled(scaled: Boolean) {
        this.scaled = scaled
    }

    fun setDirty(dirty: Boolean) {
        this.dirty = dirty
    }

    fun getRawSize(): CSize = rawSize

    fun getTransform(): CAffine = transform

    /**
     * Throws when no resource is held, that is before setImageResource or after release.
     */
    fun getImageResource(): CImageResource = imageResource!!

    /**
     * Holds [resource]; a resource that is not [shared] belongs to this cache and is released
     * with it.
     */
    fun setImageResource(resource: CImageResource, shared: Boolean) {
        // Lets go of the previous resource before taking the new one, so this cache keeps at most
        // one hold.
        imageResource?.releaseResource(this)
        imageResource = resource
        this.shared = shared
        // The label shows the reduction; for example, scale 4 gives "CCachedImage 1/4".
        resource.retainResource(this, "CCachedImage 1/$scale")
    }

    /** Lets go of the image; the cache must not be used afterwards. */
    fun release() {
        imageResource?.releaseResource(this)
        imageResource = null
    }

    /**
     * Checks that a resource is held and that scale is at least 1. The asserts run only when JVM
     * assertions are enabled.
     */
    fun verify(verbose: Boolean, state: VerifyState) {
        assert(imageResource != null)
        assert(scale >= 1)
        if (verbose) {
            println("CCachedImage 1/$scale ${imageResource?.width}x${imageResource?.height} shared=$shared")
        }
    }
}
