/*
 * Quantises each ARGB pixel to a fixed 252-colour palette and writes the indices into a
 * TYPE_BYTE_INDEXED image; pixels with alpha under 128 get index 252, the palette's transparent
 * entry. Optional Floyd-Steinberg diffusion carries each pixel's rounding error to unvisited
 * neighbours through two row buffers that swap after each row.
 */
package jp.lanlanex.graphics.image.convert

import java.awt.image.BufferedImage
import java.awt.image.DataBufferByte
import java.awt.image.IndexColorModel

/**
 * Turns an ARGB frame into an indexed image for GIF: a fixed 6x7x6 colour palette plus one
 * transparent entry (for pixels under half opacity).
 */
open class FrameEncoder {

    /**
     * @param errorDiffusion spread the quantisation error to the neighbours (Floyd-Steinberg)
     */
    open fun encode(image: BufferedImage, errorDiffusion: Boolean): BufferedImage {
        val w = image.width
        val h = image.height
        val out = BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, PALETTE)
        val indices = (out.raster.dataBuffer as DataBufferByte).data
        // getRGB converts any source type to ARGB, so encoding does not depend on the input
        // image's type.
        val argb = image.getRGB(0, 0, w, h, null, 0, w)
        // error of the current and the next row, three channels each
        var errCur = IntArray((w + 2) * 3)
        // Pixel x uses slots from (x + 1) * 3, leaving a spare slot at each end so spreading left
        // of x = 0 or right of x = w - 1 stays in bounds.
        var errNext = IntArray((w + 2) * 3)
        for (y in 0 until h) {
            errNext.fill(0)
            for (x in 0 until w) {
                val p = argb[y * w + x]
                // Transparent pixels add no error for their neighbours.
                if ((p ushr 24) < 128) {
                    indices[y * w + x] = TRANSPARENT.toByte()
                    continue
                }
                val e = (x + 1) * 3
                // Buffers hold weight times error, so dividing by 16 applies the 7/16, 3/16, 5/16
                // and 1/16 shares.
                val r = (((p shr 16) and 0xff) + if (errorDiffusion) errCur[e] / 16 else 0).coerceIn(0, 255)
                val g = (((p shr 8) and 0xff) + if (errorDiffusion) errCur[e + 1] / 16 else 0).coerceIn(0, 255)
                val b = ((p and 0xff) + if (errorDiffusion) errCur[e + 2] / 16 else 0).coerceIn(0, 255)
                // Rounds to the nearest level: r = 200 gives (200 * 5 + 127) / 255 = 4, level
                // value 204, error -4.
                val ri = (r * (R_LEVELS - 1) + 127) / 255
                val gi = (g * (G_LEVELS - 1) + 127) / 255
                val bi = (b * (B_LEVELS - 1) + 127) / 255
                // Matches the PALETTE layout; the largest index is 251, so the value fits the
                // 8-bit raster.
                indices[y * w + x] = ((ri * G_LEVELS + gi) * B_LEVELS + bi).toByte()
                if (errorDiffusion) {
                    val dr = r - ri * 255 / (R_LEVELS - 1)
                    val dg = g - gi * 255 / (G_LEVELS - 1)
                    val db = b - bi * 255 / (B_LEVELS - 1)
                    spread(errCur, e + 3, dr, dg, db, 7)
                    spread(errNext, e - 3, dr, dg, db, 3)
                    spread(errNext, e, dr, dg, db, 5)
                    spread(errNext, e + 3, dr, dg, db, 1)
                }
            }
            // After the swap, the next row's errors become current, and the old buffer is cleared
            // before it is reused.
            val t = errCur
            errCur = errNext
            errNext = t
        }
        return out
    }

    private fun spread(err: IntArray, at: Int, dr: Int, dg: Int, db: Int, weight: Int) {
        err[at] += dr * weight
        err[at + 1] += dg * weight
        err[at + 2] += db * weight
    }

    companion object {
        private const val R_LEVELS = 6
        private const val G_LEVELS = 7
        private const val B_LEVELS = 6
        private const val TRANSPARENT = R_LEVELS * G_LEVELS * B_LEVELS

        /**
         * Entry 252 keeps RGB 0 from the zero-filled arrays and is marked transparent by the last
         * constructor argument.
         */
        private val PALETTE: IndexColorModel = run {
            val size = TRANSPARENT + 1
            val r = ByteArray(size)
            val g = ByteArray(size)
            val b = ByteArray(size)
            for (ri in 0 until R_LEVELS) for (gi in 0 until G_LEVELS) for (bi in 0 until B_LEVELS) {
                val i = (ri * G_LEVELS + gi) * B_LEVELS + bi
                r[i] = (ri * 255 / (R_LEVELS - 1)).toByte()
                g[i] = (gi * 255 / (G_LEVELS - 1)).toByte()
                b[i] = (bi * 255 / (B_LEVELS - 1)).toByte()
            }
            IndexColorModel(8, size, r, g, b, TRANSPARENT)
        }
    }
}
