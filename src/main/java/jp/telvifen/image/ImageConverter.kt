package jp.telvifen.image

import java.awt.AlphaComposite
import java.awt.image.BufferedImage

/**
 * Converts images between BufferedImage types.
 */
object ImageConverter {
    val instance get() = this

    /**
     * [image] as an image of BufferedImage type [type] (e.g. 3 = TYPE_INT_ARGB_PRE); the image
     * itself when it already has that type, unless [forceCopy].
     */
    fun convert(image: BufferedImage, type: Int, forceCopy: Boolean): BufferedImage {
        // Returns the same object, not a copy, so drawing into the result changes the input.
        if (image.type == type && !forceCopy) return image
        val ret = BufferedImage(image.width, image.height, type)
        val g = ret.createGraphics()
        // Src replaces pixels, so alpha is copied as it is instead of being blended onto the blank
        // target.
        g.composite = AlphaComposite.Src
        g.drawImage(image, 0, 0, null)
        g.dispose()
        return ret
    }
}
