/*
 * Holds one traced outline as an ordered point array with a length-based score and decides whether
 * that outline is acceptable for a binary image. isValid runs the cheap checks first, rejecting
 * repeated points and outlines of fewer than 15 points, and only then draws the outline to test
 * that it covers every white pixel of the image.
 */
package com.telvifen.graphics.image.polygonMaker2

import com.telvifen.type.CColor
import jp.telvifen.type_editor.PixelPoint
import java.awt.BasicStroke
import java.awt.Color
import java.awt.image.BufferedImage

class PolygonCandidate(
    val points: Array<PixelPoint>,
    val score: Double
) {
    /**
     * Returns true only when all three checks pass; for example a 20-point outline that lists one
     * pixel twice fails at the duplicate test before any drawing happens.
     */
    fun isValid(image: BufferedImage): Boolean {
        val hasOverlap = points.size > points.distinct().size
        if (hasOverlap) return false
        if (points.size < 15) return false
        if (!checkMaskCoverage(image)) return false
        return true
    }

    // Fails when a white pixel of the image is not covered by the drawn outline
    private fun checkMaskCoverage(image: BufferedImage): Boolean {
        // The outline is drawn white on a black gray canvas of the same size, so a pixel still
        // black afterwards is one the outline does not reach.
        val transformedImage = BufferedImage(image.width, image.height, BufferedImage.TYPE_BYTE_GRAY)
        val graphics = transformedImage.createGraphics()
        graphics.color = Color(0, 0, 0)
        graphics.fillRect(0, 0, transformedImage.width, transformedImage.height)
        graphics.color = Color(255, 255, 255)
        graphics.stroke = BasicStroke(3f)

        // Consecutive points are joined by 3-pixel-wide lines; the last point is not joined back
        // to the first, so the outline is drawn as an open path.
        for (n in 0 .. (points.size - 2)) {
            graphics.drawLine(
                points[n].x,
                points[n].y,
                points[n + 1].x,
                points[n + 1].y
            )
        }
        var y = 0
        while (y < image.height) {
            var x = 0
            while (x < image.width) {
                val original = image.getRGB(x, y)
                val transformed = transformedImage.getRGB(x, y)
                val pointInImage = original == CColor(255, 255, 255).argb
                val pointInPolygon = transformed == CColor(0, 0, 0).argb
                if (pointInImage && pointInPolygon) return false
                x++
            }
            y++
        }
        return true
    }

    companion object
}
