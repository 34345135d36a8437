package jp.lanlanex.util

import java.awt.AlphaComposite
import java.awt.image.BufferedImage

/**
 * A pool of work images: images given back with [release] are handed out again, cleared, to the
 * next request of the same size and type.
 */
object UtCache {
    val instance get() = this

    /** Images kept per size and type. */
    private const val KEEP_PER_KIND = 4

    /**
     * Key is (width, height, type). Each deque holds at most KEEP_PER_KIND images.
     */
    private val pool = HashMap<Triple<Int, Int, Int>, ArrayDeque<BufferedImage>>()

    /** A fully transparent (or black, for opaque types) image of the size and type. */
    @JvmStatic
    fun getBufferedImage(width: Int, height: Int, type: Int): BufferedImage {
        // The lock covers only the lookup. The image then belongs to this caller, so it is cleared
        // outside the lock.
        val reused = synchronized(pool) { pool[Triple(width, height, type)]?.removeLastOrNull() }
            ?: return BufferedImage(width, height, type)
        val g = reused.createGraphics()
        try {
            // Clear sets every pixel to zero: transparent for types with alpha, black for opaque
            // ones.
            g.composite = AlphaComposite.Clear
            g.fillRect(0, 0, width, height)
        } finally {
            g.dispose()
        }
        return reused
    }

    /** Gives the image back to the pool; it must not be used afterwards. */
    @JvmStatic
    fun release(image: BufferedImage?) {
        if (image == null) return
        synchronized(pool) {
            val list = pool.getOrPut(Triple(image.width, image.height, image.type)) { ArrayDeque() }
            // Images beyond KEEP_PER_KIND are not kept. The identity check stops one image from
            // being pooled twice and handed to two callers.
            if (list.size < KEEP_PER_KIND && list.none { it === image }) list.addLast(image)
        }
    }
}
