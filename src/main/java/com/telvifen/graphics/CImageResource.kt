package com.telvifen.graphics

import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap

/**
 * An image shared by several users (textures, model images, caches). Users retain it while they
 * reference it and release it when they let go; [dumpResources] lists the live resources with
 * their users.
 */
class CImageResource(
    image: CWritableImage,
    /** Shown by [dumpResources] and [toString] */
    val name: String? = null,
    /** A resource rebuilt by its owner at will (e.g. a glyph atlas), left out of [dumpResources] */
    val temporary: Boolean = false
) {
    /**
     * The getter is image() for Java, which leaves the name getImage free for the method below.
     */
    @get:JvmName("image")
    val image: CWritableImage = image

    /** Users holding this resource, with the reason each gave */
    private val users = IdentityHashMap<Any, String>()

    init {
        // Registered weakly, so being listed does not keep a resource alive.
        liveResources[this] = true
    }

    constructor(width: Int, height: Int, type: ImageType) : this(CWritableImage(width, height, type))

    fun getImage(): CWritableImage = image

    val width: Int
        get() = image.width

    val height: Int
        get() = image.height

    fun retainResource(user: Any, reason: String) {
        synchronized(users) {
            users[user] = reason
        }
    }

    /**
     * Drops the retain of [user]; when no user is left, the image's cached screen copies are
     * flushed (its pixels stay).
     */
    fun releaseResource(user: Any) {
        // One entry per user by identity: retaining twice keeps the latest reason, and one release
        // drops it.
        val empty = synchronized(users) {
            users.remove(user)
            users.isEmpty()
        }
        if (empty) {
            // Also reached when releasing a user that never retained, if none is left.
            image.jBufferedImage.flush()
        }
    }

    override fun toString(): String {
        return "CImageResource(${name ?: image.guid}, ${width}x$height)"
    }

    companion object {
        private val liveResources: MutableMap<CImageResource, Boolean> = Collections.synchronizedMap(WeakHashMap())

        /**
         * Prints every live resource that is not temporary, with its size and users.
         */
        fun dumpResources() {
            // A synchronizedMap must be locked by hand while iterating; the keys are copied out
            // under the lock.
            val list = synchronized(liveResources) { liveResources.keys.filter { !it.temporary } }
            var pixels = 0L
            println("---- CImageResource : ${list.size} resources ----")
            for (res in list) {
                pixels += res.width.toLong() * res.height
                val users = synchronized(res.users) { res.users.values.joinToString(", ") }
                println("$res users=[$users]")
            }
            // Assumes 4 bytes per pixel: a 1024×1024 image counts 4096 KB.
            println("---- total ${pixels * 4 / 1024} KB ----")
        }
    }
}
