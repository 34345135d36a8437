/*
 * Applies a square convolution kernel to an INT_ARGB image and writes the result as a grayscale
 * byte image. For each interior pixel it sums the kernel-weighted red, green and blue values of
 * the neighbourhood and takes their absolute values. It then divides each sum by the divisor and
 * averages the three into one byte. The default is a 3x3 Laplacian edge kernel with divisor 1.
 */
package com.telvifen.graphics.image.filter

import app.text.Messages
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics.ImageType
import kotlin.math.abs

internal class ConvolutionFilter(private var matrix: IntArray, private var size: Int, private var divisor: Int) {

    constructor() : this(
        intArrayOf(1, 1, 1, 1, -8, 1, 1, 1, 1),
        3, 1)


    fun filter(src: CWritableImage, dest: CWritableImage?): CWritableImage {
        var dest = dest
        try {
            // Exceptions are printed below and then passed on to the caller.
            if (src.type != ImageType.INT_ARGB) {
                throw RuntimeException(Messages.instance.message("IMAG-0012"))
            }

            if (dest == null) {
                // A new destination matches the source size; a supplied one is used as given, with
                // no check of its size or type.
                dest = CWritableImage(src.width, src.height, ImageType.BYTE_GRAY)
            }

            val width = src.width
            val height = src.height

            val pixels = src.intBuffer!!
            val p = dest.byteBuffer!!

            /* convolve */
            for (y in 1 until height - 1) {
                val off_y = y * width
                for (x in 1 until width - 1) {
                    val pcenter = pixels[x + off_y]

                    //処理するピクセルを中心に据え、マスクサイズに応じて周辺のピクセルを取得し、
                    //マトリックスの値を掛け合わした数値を出す 。これを全ピクセル繰り返す
                    //Processing the center of the figure about "convolution" .

                    val half_size = size / 2

                    var r = 0
                    var g = 0
                    var b = 0

                    for (k in 0 until size * size) {
                        // k walks the kernel row by row and the offsets are subtracted, so the
                        // kernel is applied flipped: for size 3, k = 0 reads the pixel at (x+1,
                        // y+1).
                        val dx: Int = x + half_size - k % size
                        val dy: Int = y + half_size - k / size
                        val mval = matrix[k]

                        val p2 = pixels[dx + width * dy]
                        r += mval * (p2 ushr 16 and 0xff)
                        g += mval * (p2 ushr 8 and 0xff)
                        b += mval * (p2 and 0xff)
                    }

                    r = abs(r)
                    g = abs(g)
                    b = abs(b)

                    // Each channel is divided on its own before averaging; on a uniform region the
                    // default kernel sums each channel to 0, giving 0.
                    val color = (r / divisor + g / divisor + b / divisor) / 3
                    // toByte keeps only the low eight bits.
                    p[x + width * y] = color.toDouble().toInt().toByte()
                }
            }


        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
        return dest!!
    }

    companion object {

    }


}
