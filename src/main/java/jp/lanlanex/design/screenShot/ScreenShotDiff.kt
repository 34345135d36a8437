package jp.lanlanex.design.screenShot

import java.awt.Rectangle
import java.awt.image.BufferedImage

/**
 * Compares two screenshots of the same size.
 */
object ScreenShotDiff {
    val instance get() = this

    /**
     * The bounds of the pixels that differ between [a] and [b], or null when they are the same.
     * Images of different sizes differ in their whole larger area.
     */
    fun compare(a: BufferedImage, b: BufferedImage): Rectangle? {
        if (a.width != b.width || a.height != b.height) {
            return Rectangle(0, 0, maxOf(a.width, b.width), maxOf(a.height, b.height))
        }
        val w = a.width
        var minX = Int.MAX_VALUE
        var minY = Int.MAX_VALUE
        var maxX = -1
        var maxY = -1
        val rowA = IntArray(w)
        val rowB = IntArray(w)
        for (y in 0 until a.height) {
            a.getRGB(0, y, w, 1, rowA, 0, w)
            b.getRGB(0, y, w, 1, rowB, 0, w)
            for (x in 0 until w) {
                if (rowA[x] != rowB[x]) {
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    maxY = y
                }
            }
        }
        return if (maxX < 0) null else Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1)
    }
}
