package com.telvifen.graphics.image.polygonMaker2

import com.telvifen.type.CColor
import java.awt.image.BufferedImage

/**
 * Thins the foreground pixels of an image by repeatedly removing boundary pixels in two alternating
 * sub-passes until a full round removes nothing.
 *
 * Pixels equal to [CColor.foreground] are thinned; removed pixels and pixels outside the image count as [CColor.background].
 */
object OutlineTrimmer {
    val instance get() = this

    /**
     * Copies the foreground pixels of [img] into a new grayscale image and thins them until no pass removes a pixel.
     *
     * @param img source image; pixels equal to [CColor.foreground] are taken over
     * @return a new image of the same dimensions containing the thinned foreground
     */
    fun trimOutline(img: BufferedImage): BufferedImage {
        // The copy starts all zero; only pixels matching the foreground are written, every other
        // pixel stays at the zero value.
        val trimmed = BufferedImage(img.width, img.height, BufferedImage.TYPE_BYTE_GRAY)
        // The candidate list is fixed here; pixels removed later are skipped by the background
        // check in each pass.
        val filledPixels = mutableListOf<Pair<Int, Int>>()

        for (y in 0 until img.height) {
            for (x in 0 until img.width) {
                if (CColor(img.getRGB(x, y)) == CColor.foreground()) {
                    filledPixels.add(x to y)
                    trimmed.setRGB(x, y, CColor.foreground().argb)
                }
            }
        }

        // Both sub-passes run every round, and the loop ends only after a round in which neither
        // removes a pixel.
        do {
            val changedA = erodeEdges(trimmed, filledPixels, true)
            val changedB = erodeEdges(trimmed, filledPixels, false)
        } while (changedA || changedB)

        return trimmed
    }

    /**
     * Checks each of the [edge] pixels that is still foreground and removes those that lie on the boundary
     * and satisfy the directional condition of the current sub-pass.
     *
     * @param img       current trimmed image
     * @param edge      coordinates of the original foreground pixels
     * @param firstPass selects which of the two directional conditions is applied
     * @return true if at least one pixel was removed during this pass
     */
    private fun erodeEdges(
        img: BufferedImage,
        edge: List<Pair<Int, Int>>,
        firstPass: Boolean
    ): Boolean {
        // Removals are collected first and applied after the scan, so each decision sees the image
        // as it was at the start of the pass.
        val toRemove = mutableListOf<Pair<Int, Int>>()

        edge.forEach { (x, y) ->
            if (CColor(img.getRGB(x, y)) == CColor.background()) return@forEach
            val w = neighborhoodOf(img, x, y)
            val backgroundCount = w.count { it == CColor.background() }
            // Only pixels with 2 to 6 background neighbours are candidates.
            if (backgroundCount < 2 || backgroundCount > 6) return@forEach
            // Exactly one background-to-foreground transition around the pixel.
            if (countTransitions(w) != 1) return@forEach

            val n = w[0] == CColor.background()
            val e = w[2] == CColor.background()
            val s = w[4] == CColor.background()
            // Index 6 is the west neighbour, despite the name.
            val s_ = w[6] == CColor.background()

            if (firstPass) {
                if ((n || e || s) && (e || s || s_)) toRemove.add(x to y)
            } else {
                if ((n || e || s_) && (n || s || s_)) toRemove.add(x to y)
            }
        }

        toRemove.forEach { (x, y) -> img.setRGB(x, y, CColor.background().argb) }
        return toRemove.isNotEmpty()
    }

    /**
     * Out-of-range coordinates read as background, so pixels on the image border count as boundary
     * pixels.
     */
    private fun pixelAt(img: BufferedImage, x: Int, y: Int): CColor =
        if (x in 0 until img.width && y in 0 until img.height) CColor(img.getRGB(x, y)) else CColor.background()

    private fun neighborhoodOf(img: BufferedImage, x: Int, y: Int): Array<CColor> =
        arrayOf(
            pixelAt(img, x, y - 1),      // N
            pixelAt(img, x + 1, y - 1),  // NE
            pixelAt(img, x + 1, y),      // E
            pixelAt(img, x + 1, y + 1),  // SE
            pixelAt(img, x, y + 1),      // S
            pixelAt(img, x - 1, y + 1),  // SW
            pixelAt(img, x - 1, y),      // W
            pixelAt(img, x - 1, y - 1)   // NW
        )

    /**
     * Index 7 wraps to 0, so the ring is closed; for example, background only at N and S gives 2
     * transitions.
     */
    private fun countTransitions(w: Array<CColor>): Int =
        (0 until w.size).count { i ->
            w[i] == CColor.background() && w[(i + 1) % w.size] == CColor.foreground()
        }
}
