package jp.lanlanex.design.screenShot

import jp.telvifen.type_editor.IntPoint
import java.awt.Rectangle
import java.awt.image.BufferedImage

/**
 * Compares two screenshots of the same size.
 */
object ScreenShotDiff {
    val instance get() = this

    /**
     * The region of [b] that differs from [a]: [bounds] of the differing pixels, [image] a copy of
     * those pixels of [b] and [position] the top-left corner of the region.
     */
    class Diff(val bounds: Rectangle, val image: BufferedImage, val position: IntPoint)

    /**
     * The region that differs between [a] and [b], or null when they are the same. Images of
     * different sizes differ in the whole of [b].
     */
    fun compare(a: BufferedImage, b: BufferedImage): Diff? =
        compareBounds(a, b)?.let { r -> Diff(r, copyRegion(b, r), IntPoint(r.x, r.y)) }

    private fun copyRegion(image: BufferedImage, r: Rectangle): BufferedImage {
        // A BufferedImage cannot be made with TYPE_CUSTOM, so ARGB is used for such images.
        val type = if (image.type == BufferedImage.TYPE_CUSTOM) BufferedImage.TYPE_INT_ARGB else image.type
        val ret = BufferedImage(r.width, r.height, type)
        val g = ret.createGraphics()
        // Drawn into a new image because getSubimage shares the source's pixel data.
        g.drawImage(image.getSubimage(r.x, r.y, r.width, r.height), 0, 0, null)
        g.dispose()
        return ret
    }

    /** The bounds of the pixels that differ between [a] and [b], or null when they are the same. */
    private fun compareBounds(a: BufferedImage, b: BufferedImage): Rectangle? {
        if (a.width != b.width || a.height != b.height) {
            // Sizes differ: the whole of b is returned without comparing pixels.
            return Rectangle(0, 0, b.width, b.height)
        }
        val w = a.width
        var minX = Int.MAX_VALUE
        var minY = Int.MAX_VALUE
        // -1 means no differing pixel has been found yet.
        var maxX = -1
        var maxY = -1
        val rowA = IntArray(w)
        val rowB = IntArray(w)
        for (y in 0 until a.height) {
            // getRGB converts to default ARGB, so images of different types compare by color. One
            // row at a time.
            a.getRGB(0, y, w, 1, rowA, 0, w)
            b.getRGB(0, y, w, 1, rowB, 0, w)
            for (x in 0 until w) {
                if (rowA[x] != rowB[x]) {
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    // Rows are scanned in increasing y, so the last hit is the bottom row.
                    maxY = y
                }
            }
        }
        // Example: differences at (3,5) and (7,2) give Rectangle(3, 2, 5, 4).
        return if (maxX < 0) null else Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1)
    }
}
