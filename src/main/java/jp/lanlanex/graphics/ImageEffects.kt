package jp.lanlanex.graphics

import java.awt.image.BufferedImage

/**
 * Effects applied to an image in place.
 */
object ImageEffects {
    val instance get() = this

    /**
     * Softens an INT_ARGB image: a blur whose radius is [level] pixels.
     */
    fun applyEffect(image: BufferedImage, level: Int) {
        // A level of 0 or less leaves the image unchanged.
        ImageFilter.filter(image, level)
    }
}
