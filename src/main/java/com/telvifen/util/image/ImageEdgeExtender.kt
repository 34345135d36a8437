/*
 * Fills in the colour of transparent pixels from the nearest pixels whose alpha is above a
 * threshold, leaving alpha itself as it was. extendEdgeColor cuts large images into horizontal
 * strips and passes each one to extendEdgeColorFourDirections. That method reads the raster into
 * an int sample array and turns alpha into a source mask. It then calls spreadEdgeColor again and
 * again with a growing reach until a pass paints nothing, and finally restores alpha and writes
 * the samples back. toBufferedImage first turns any image into one of the two 32-bit types these
 * methods accept.
 */
package com.telvifen.util.image

import java.awt.AlphaComposite
import java.awt.image.BufferedImage
import java.util.stream.IntStream
import kotlin.math.ln
import kotlin.math.max

internal object ImageEdgeExtender
{
    val instance get() = this

    fun toBufferedImage(image:java.awt.Image, type:Int): java.awt.image.BufferedImage
    {
        if (type != BufferedImage.TYPE_4BYTE_ABGR &&
            type != BufferedImage.TYPE_INT_ARGB) {
            throw IllegalArgumentException("convertBufferedImage32Bit : unsupport image type : $type")
        }
        val w = image.getWidth(null)
        val h = image.getHeight(null)
        val result = BufferedImage(w, h, type)
        val g = result.createGraphics()
        // Src copies source alpha as it is instead of blending over the empty result, so
        // transparent pixels stay transparent.
        g.composite = AlphaComposite.Src
        g.drawImage(image, 0, 0, w, h, null)
        g.dispose()
        return result
    }

    private fun forEachParallel(from:Int, until:Int, action:(Int) -> Unit)
    {
        IntStream.range(from, until)
            .parallel()
            .forEach { action(it) }
    }

    private fun fillTransparent(pixels:IntArray, width:Int, height:Int, color:Int)
    {
        // Indexes the raster samples as four ints per pixel, with the fourth being alpha, the same
        // layout extendEdgeColorFourDirections uses. Only pixels whose alpha is exactly 0 get
        // their first three samples replaced.
        val r = color shr 16 and 0xff
        val g = color shr 8 and 0xff
        val b = color and 0xff
        var index = 0
        for (y in 0 until height)
        {
            index = y * width * 4
            for (x in 0 until width)
            {
                if (pixels[index + 3] == 0)
                {
                    pixels[index + 0] = r
                    pixels[index + 1] = g
                    pixels[index + 2] = b
                }
                index += 4
            }
        }
    }

    fun extendEdgeColor(image:java.awt.image.BufferedImage, threshold:Int, onProgress:((Int, String) -> Unit)? = null)
    {
        val width = image.width
        val height = image.height
        val count = width.toLong() * height
        // Strips keep each sample array within Int range: at most 67108864 pixels per strip means
        // at most four times that many ints. Example: 20000 by 20000 is 400,000,000 pixels, which
        // needs 6 strips, rounded up to 8.
        val split = computeSegmentCount(count)

        if (split <= 1) {
            extendEdgeColorFourDirections(image, threshold, onProgress)
        } else {
            // With fewer rows than strips, some strips would have zero height, so the image is
            // left untouched.
            if (height < split){
                return
            }
            for (i in 0 until split)
            {
                val x = 0
                // Integer division spreads the leftover rows: height 10 in 4 strips gives starts
                // 0, 2, 5, 7 and heights 2, 3, 2, 3.
                val y = i * height / split
                val w = width
                val h =  ((i + 1) * height / split) - (y)
                val subimage = image.getSubimage(x, y, w, h)
                // Each strip is processed on its own, so colour never spreads across a strip
                // border. Strip progress is mapped into the overall range: with 4 strips, strip 1
                // at 50 reports (100 + 50) / 4 = 37.
                extendEdgeColorFourDirections(subimage, threshold, { progress, message ->
                    onProgress?.invoke((i * 100 + progress) / split, message)
                })
                val g = image.createGraphics()
                g.composite = AlphaComposite.Src
                g.drawImage(subimage, x, y, x + w, y + h, 0, 0, w, h, null)
                g.dispose()
            }
            image.flush()
        }
    }

    private fun extendEdgeColorFourDirections(image:java.awt.image.BufferedImage, threshold:Int, onProgress:((Int, String) -> Unit)?)
    {
        val imageType = image.type
        if (imageType != BufferedImage.TYPE_INT_ARGB &&
            imageType != BufferedImage.TYPE_4BYTE_ABGR
        )
        {
            throw IllegalStateException("extendEdgeColor_4DirRepetition : Unsupport image type. : $imageType")
        }

        val numBands = image.raster.numBands
        if (numBands != 4)
        {
            throw IllegalStateException("extendEdgeColor_4DirRepetition : Illegal bands value. : $numBands")
        }

        // With 8-bit alpha no pixel can exceed 255, so there would be no source to spread from.
        if (threshold >= 255)
        {
            return
        }

        val width = image.width
        val height = image.height

        if (width < 2)
        {
            return
        }

        if (height < 2)
        {
            return
        }

        onProgress?.invoke(0, "read pixels.")
        val pixelSize = 4 // ARGB / RGBA
        val pixelWidth = width * pixelSize
        val pixels = IntArray(pixelWidth * height)
        image.raster.getPixels(0, 0, width, height, pixels)

        val distanceList = IntArray(width * height)
        val alphaBackup = IntArray(width * height)

        onProgress?.invoke(0, "fill transparent color.")
        // Runs while alpha still holds its original values, so only fully transparent pixels get
        // the fixed colour. Pixels that the spread never reaches keep that colour.
        fillTransparent(pixels, width, height, 0x808080)

        onProgress?.invoke(0, "backup alpha.")
        var index = 0
        for (y in 0 until height)
        {
            index = y * width
            for (x in 0 until width)
            {
                val alpha = pixels[index * pixelSize + 3]
                alphaBackup[index] = alpha
                // Alpha becomes a mask: 1 marks a source whose colour spreads, and 0 marks a pixel
                // that may be painted. spreadEdgeColor later writes 2 and up into the pixels it
                // paints.
                pixels[index * pixelSize + 3] = if (alpha > threshold) 1 else 0
                index++
            }
        }

        // each pass spreads the edge colors 1.5 times farther than the previous one
        val maxWidth = max(width, height).toDouble()
        // Example: a longest side of 1000 gives ln 1000 / ln 1.5 ≈ 17.04, so at most 17 passes.
        // Because count is truncated, the reach runs 1, 1, 2, 3, 5, 7, 11 and so on.
        val maxLoop = logBase(1.5, maxWidth).toInt()
        var i  = 0
        var count = 1.0
        while (i < maxLoop)
        {
            val pixelCount = count.toInt()
            onProgress?.invoke(i * 100 / maxLoop, "extend edge $pixelCount pixels.")
            val modified = spreadEdgeColor(pixels, distanceList, pixelCount, i, width, height)
            count *= 1.5
            // A pass that paints nothing means no transparent pixel shares a row or column with a
            // source, so a larger reach would change nothing either.
            if (!modified) {
                break
            }
            i++
        }

        onProgress?.invoke(100, "restore alpha.")
        for (y in 0 until height)
        {
            index = y * width
            for (x in 0 until width)
            {
                // Putting the saved alpha back also removes the mask values, so only the RGB of
                // pixels at or below the threshold differs from the input.
                pixels[index * pixelSize + 3] = alphaBackup[index]
                index++
            }
        }

        onProgress?.invoke(100, "write pixels.")
        image.raster.setPixels(0, 0, width, height, pixels)
        image.flush()
        onProgress?.invoke(100, "complete.")
    }

    private fun spreadEdgeColor(
        pixels: IntArray,
        distanceList:IntArray,
        pixelCount:Int,
        step:Int,
        width:Int,
        height:Int
    ):Boolean
    {
        // pixels filled in this pass get this alpha, so later passes spread from them as well
        val maskThreshold = step + 2

        val pixelSize = 4 // ARGB / RGBA

        // Distances are tracked per pass only; the large start value lets the first in-reach
        // source found for a pixel always win.
        val maxDistance = (1 shl 24) - 1
        for (i in distanceList.indices)
        {
            distanceList[i] = maxDistance
        }

        var modified = false

        // 左上スキャンで最短距離を格納しながら塗る(8方向じゃなくて4方向だから、塗りもれ注意)
        forEachParallel(0, height) { y ->

            var current: Int
            var localModified = false

            var index = y * width
            var sampleId = -1
            var distance = -1
            for (x in 0 until width)
            {
                val alpha = pixels[index * pixelSize + 3]
                // Sources are the original mask pixels (1) and pixels painted in earlier passes (2
                // to step + 1). Pixels painted in this pass carry maskThreshold, so they become
                // sources only in the next pass, which limits each pass's reach to pixelCount.
                if (alpha in 1 until maskThreshold)
                {
                    sampleId = index
                    distance = x
                }
                else
                {
                    current = x - distance
                    // current is the gap to the last source seen in this row. For example, a
                    // source at x 3 with pixelCount 2 paints x 4 and x 5 but not x 6. A pixel is
                    // repainted only when a later scan finds a strictly closer source.
                    if (sampleId > -1 && current <= pixelCount)
                    {
                        if (distanceList[index] > current)
                        {
                            distanceList[index] = current
                            pixels[index * pixelSize + 0] = pixels[sampleId * pixelSize + 0]
                            pixels[index * pixelSize + 1] = pixels[sampleId * pixelSize + 1]
                            pixels[index * pixelSize + 2] = pixels[sampleId * pixelSize + 2]
                            pixels[index * pixelSize + 3] = maskThreshold
                            localModified = true
                        }
                    }
                }
                index++
            }

            sampleId = -1
            distance = -1
            // Here x counts steps from the right edge, so x - distance is still the gap to the
            // last source on the right.
            index = y * width + width - 1
            for (x in 0 until width)
            {
                val alpha = pixels[index * pixelSize + 3]
                if (alpha in 1 until maskThreshold)
                {
                    sampleId = index
                    distance = x
                }
                else
                {
                    current = x - distance
                    if (sampleId > -1 && current <= pixelCount)
                    {
                        if (distanceList[index] > current)
                        {
                            distanceList[index] = current
                            pixels[index * pixelSize + 0] = pixels[sampleId * pixelSize + 0]
                            pixels[index * pixelSize + 1] = pixels[sampleId * pixelSize + 1]
                            pixels[index * pixelSize + 2] = pixels[sampleId * pixelSize + 2]
                            pixels[index * pixelSize + 3] = maskThreshold
                            localModified = true
                        }
                    }
                }
                index--
            }
            // Each row task writes only its own row's samples and distances. forEach returns only
            // after every row is done, so the column scans see all the row results.
            if (localModified) {
                modified = true
            }
        }

        // Column scans keep the distances left by the row scans, so they repaint only pixels that
        // are closer to a vertical source. Diagonal gaps are filled over later passes, spreading
        // from painted pixels.
        forEachParallel(0, width) { x ->

            var current: Int
            var localModified = false

            var index = x
            var sampleId = -1
            var distance = -1
            for (y in 0 until height)
            {
                val alpha = pixels[index * pixelSize + 3]
                if (alpha in 1 until maskThreshold)
                {
                    sampleId = index
                    distance = y
                }
                else
                {
                    current = y - distance
                    if (sampleId > -1 && current <= pixelCount)
                    {
                        if (distanceList[index] > current)
                        {
                            distanceList[index] = current
                            pixels[index * pixelSize + 0] = pixels[sampleId * pixelSize + 0]
                            pixels[index * pixelSize + 1] = pixels[sampleId * pixelSize + 1]
                            pixels[index * pixelSize + 2] = pixels[sampleId * pixelSize + 2]
                            pixels[index * pixelSize + 3] = maskThreshold
                            localModified = true
                        }
                    }
                }
                index += width
            }

            sampleId = -1
            distance = -1
            index = x + (height - 1) * width
            for (y in 0 until height)
            {
                val alpha = pixels[index * pixelSize + 3]
                if (alpha in 1 until maskThreshold)
                {
                    sampleId = index
                    distance = y
                }
                else
                {
                    current = y - distance
                    if (sampleId > -1 && current <= pixelCount)
                    {
                        if (distanceList[index] > current)
                        {
                            distanceList[index] = current
                            pixels[index * pixelSize + 0] = pixels[sampleId * pixelSize + 0]
                            pixels[index * pixelSize + 1] = pixels[sampleId * pixelSize + 1]
                            pixels[index * pixelSize + 2] = pixels[sampleId * pixelSize + 2]
                            pixels[index * pixelSize + 3] = maskThreshold
                            localModified = true
                        }
                    }
                }
                index -= width
            }
            if (localModified) {
                modified = true
            }
        }

        return modified
    }


//region utils


    /*
    Number of horizontal strips (a power of two) so that each strip holds at most workSize pixels.
     */
    private fun computeSegmentCount(imagePixelsCount:Long):Int
    {
        val workSize = 67108864L

        // This is ceiling division; for example, 100,000,000 pixels gives 2, which is already a
        // power of two.
        val split = (imagePixelsCount + workSize - 1) / workSize
        var splitFixed = 1
        while (splitFixed < split) {
            splitFixed *= 2
        }
        return splitFixed
    }

    private inline fun logBase(base:Double, value:Double):Double
    {
         return ln(value) / ln(base)
    }
//endregion
}
