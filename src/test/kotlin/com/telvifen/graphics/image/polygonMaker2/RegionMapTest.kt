package com.telvifen.graphics.image.polygonMaker2

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The region labelling that automatic mesh generation starts from. */
class RegionMapTest {

    /**
     * Alpha 255 in the top byte, so this pixel weighs 255.
     */
    private val opaque = 0xff000000.toInt()

    @Test
    fun unitedLabelsBecomeOneRegionAndFaintRegionsAreDropped() {
        // a 4x2 shape found as two runs (labels 1 and 2) that touch, and a faint pixel apart
        val map = RegionMap(6, 3)
        // Pixels are stored row by row: (x, y) is at index x + y * 6.
        val pixels = IntArray(6 * 3)
        for (x in 0..3) {
            pixels[x] = opaque
            pixels[x + 6] = opaque
        }
        // Alpha 0x20 (32) alone, which stays under the threshold of 100 used below.
        pixels[5 + 2 * 6] = 0x20000000
        val a = map.newLabel(0, 0)
        for (x in 1..3) map.setLabel(x, 0, a)
        val b = map.newLabel(0, 1)
        for (x in 1..3) map.setLabel(x, 1, b)
        map.newLabel(5, 2)
        // Uniting labels 2 and 1 keeps the smaller one, 1.
        assertEquals(1, map.unite(b, a))

        // Regions whose weight sum is under 100 are cleared; the faint pixel's sum is 32.
        map.relabel(pixels, 100)

        val largest = map.largestRegion
        assertEquals(8, largest.pixelCount)
        // The weight is the alpha: 8 pixels at 255 each.
        assertEquals(8L * 255, largest.weightSum)
        // Four columns (x 0 to 3) and two rows (y 0 and 1).
        assertEquals(listOf(0, 0, 4, 2), listOf(largest.minX, largest.minY, largest.spanX, largest.spanY))
        assertEquals(map.getLabel(0, 0), map.getLabel(3, 1))
        // the faint pixel's region falls under the threshold: cleared to background and done
        assertEquals(0, map.getLabel(5, 2))
        // Three labels were made, so there are three entries; index 2 is the faint pixel's.
        assertEquals(3, map.regionInfos.size)
        assertTrue(map.regionInfos[2].isDone)
    }

    @Test
    fun chainsOfUnionsSettleOnTheSmallestLabel() {
        val map = RegionMap(4, 1)
        // Labels are numbered from 1, in the order they are made.
        val labels = IntArray(4) { map.newLabel(it, 0) }
        map.unite(labels[3], labels[2])
        map.unite(labels[2], labels[1])
        assertEquals(1, map.unite(labels[1], labels[0]))
        // A threshold of 0 keeps every region.
        map.relabel(IntArray(4) { opaque }, 0)
        assertArrayEquals(shortArrayOf(1, 1, 1, 1), map.labels)
        assertEquals(4, map.largestRegion.pixelCount)
    }
}
