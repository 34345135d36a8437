/*
 * Converts premultiplied INT_ARGB_PRE images into new non-premultiplied INT_ARGB images and
 * returns any other type unchanged; toNonPremultiplied allocates the target and
 * copyUnpremultiplied does the per-pixel math.
 */
package com.telvifen.graphics

object ArgbConverter {

    fun toNonPremultiplied(image: CWritableImage): CWritableImage {
        if (image.type == ImageType.INT_ARGB_PRE) {
            // ARGB_Preは非乗算に変換
            val image2 = CWritableImage(image.width, image.height, ImageType.INT_ARGB)
            copyUnpremultiplied(image, image2)
            return image2
        } else {
            return image
        }
    }

    /**
     * [src] のARGB値をpremultipled値から非premultipled値に変換して [dst] に書き込む
     */
    fun copyUnpremultiplied(src: CWritableImage, dst: CWritableImage) {
        assert(src.width == dst.width)
        assert(src.height == dst.height)
        val dstARGB = dst.intBuffer!!

        val srcARGB = src.intBuffer!!
        var i = 0
        val length = srcARGB.size
        // The loop runs over the source length, so dst's buffer must hold at least as many ints,
        // and both buffers must be non-null.
        while (i < length) {
            val pixel = srcARGB[i]

            val a = (pixel shr 24) and 0xFF
            val r = (pixel shr 16) and 0xFF
            val g = (pixel shr 8) and 0xFF
            val b = pixel and 0xFF

            // アルファが0の場合はそのまま
            if (a == 0) {
                // Alpha 0 would divide by zero, so the pixel is copied unchanged.
                dstARGB[i] = pixel
            } else {
                // This uses integer math: a=128, r=64 gives 64*255/128=127, and the clamp caps any
                // channel stored above its alpha.
                val r2 = (r * 255 / a).coerceIn(0, 255)
                val g2 = (g * 255 / a).coerceIn(0, 255)
                val b2 = (b * 255 / a).coerceIn(0, 255)
                dstARGB[i] = (a shl 24) or 
                    (r2 shl 16) or
                    (g2 shl 8) or
                    b2
            }
            i++
        }
    }
}
