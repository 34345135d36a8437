/*
 * Resamples values along a polyline so that each gap between neighbouring inputs gets the same
 * number of evenly spaced in-between values. The float and color variants place (pointCount -
 * size) / (size - 1) extra values in each gap after that gap's start value, then append the last
 * input. The flag variant uses the same layout, but fills each gap with an OR of its two
 * neighbours. blendVectorsByFlags walks a high-resolution polyline spaced the same way and, point
 * by point, either keeps it or falls back to the straight low-resolution line, using splitIndex
 * and the private lerp helpers.
 */
package com.telvifen.cubism.doc.model.drawable.artPath.Line.builder

import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CColor
import com.telvifen.type.CFloatColor

object Interpolator {

    fun interpolateFloats(items: ArrayList<Float>, pointCount: Int): ArrayList<Float> {
        return ArrayList<Float>().also { out ->
            if (items.size < 2) return@also
            // Integer division drops leftovers, so the output has (size - 1) * (add + 1) + 1
            // values, which can be fewer than pointCount; for example, [0, 10] with pointCount 5
            // gives add 3 and the values 0, 2.5, 5, 7.5, 10.
            val add = (pointCount - items.size) / (items.size - 1)
            for (i in 0 until items.size - 1) {
                val first = items[i]
                val second = items[i + 1]
                val howMuch = 1f/(add + 1)
                for (j in 0..add) {
                    out.add(lerpFloat(first, second, j * howMuch))
                }
            }
            // j stops below add + 1, so each gap's end value comes from the next gap, or from this
            // line for the final gap.
            out.add(items.last())
        }
    }

    fun interpolateColors(items: ArrayList<CColor>, pointCount: Int): ArrayList<CColor> {
        return ArrayList<CColor>().also { out ->
            if (items.size < 2) return@also
            val add = (pointCount - items.size) / (items.size - 1)
            for (i in 0 until items.size - 1) {
                val first = items[i]
                val second = items[i + 1]
                val howMuch = 1f/(add + 1)
                for (j in 0..add) {
                    out.add(lerpColor(first, second, j * howMuch))
                }
            }
            out.add(items.last())
        }
    }

    fun interpolateFloatColors(items: ArrayList<CFloatColor>, pointCount: Int): ArrayList<CFloatColor> {
        return ArrayList<CFloatColor>().also { out ->
            if (items.size < 2) return@also
            val add = (pointCount - items.size) / (items.size - 1)
            for (i in 0 until items.size - 1) {
                val first = items[i]
                val second = items[i + 1]
                val howMuch = 1f/(add + 1)
                for (j in 0..add) {
                    out.add(lerpColorsF(first, second, j * howMuch))
                }
            }
            out.add(items.last())
        }
    }

    fun interpolateFlags(items: ArrayList<Boolean>, pointCount: Int): ArrayList<Boolean> {
        if (items.size < 2) return ArrayList()
        val add = (pointCount - items.size) / (items.size - 1)
        val endCount = (items.size - 1) * (add + 1) + 1
        return ArrayList<Boolean>(endCount).also { out ->
            for (i in 0 until items.size - 1) {
                val first = items[i]
                val second = items[i + 1]
                // Every generated point in a gap is flagged if either end of the gap is flagged.
                val result = first || second
                for (j in 0..add) {
                    out.add(result)
                }
            }
            out.add(items.last())
            assert(out.size == endCount)
        }
    }

    //Takes the highRes point where both neighbouring low-res flags are false,
    //otherwise interpolates between the low-res points
    fun blendVectorsByFlags(lowRes: ArrayList<GVector2>
                                         , additions: Int
                                         , lowResFlags: ArrayList<Boolean>
                                         , highRes: ArrayList<GVector2>): ArrayList<GVector2> {
        // highRes needs additions points per low-res gap plus the final point, and lowResFlags is
        // indexed like lowRes.
        assert(highRes.size == (lowRes.size - 1) * (additions - 1) + lowRes.size)
        return ArrayList<GVector2>(highRes.size).also { out ->
            for (i in 0 until highRes.size) {
                val (first, second, howMuch) = splitIndex(i, additions)
                val first2: Int; val second2: Int; val howMuch2: Float
                val result = when {
                    (second == lowRes.size) -> {
                        first2 = lowRes.size - 2
                        second2 = lowRes.size - 1
                        howMuch2 = 1f
                        lowResFlags.last()
                    }
                    else -> {
                        first2 = first; second2 = second
                        howMuch2 = howMuch
                        lowResFlags[first2] || lowResFlags[second2]
                    }
                }
                // A set flag on either side places the point on the low-res line; for example, i =
                // 5 with additions 4 lies a quarter of the way from lowRes[1] to lowRes[2].
                if (result) {
                    out.add(lerpVector(lowRes[first2], lowRes[second2], howMuch2))
                } else {
                    out.add(highRes[i])
                }
            }
        }
    }

    /**
     * Returns n + 2 points with both ends included; n = 2 gives fractions 0, 1/3, 2/3 and 1.
     */
    fun interpolateSegment(a: GVector2, b: GVector2, n: Int): ArrayList<GVector2> {
        return ArrayList<GVector2>().also { out ->
            val total = n + 2
            for (i in 0 until total) {
                out.add(lerpVector(a, b, 1f / (total - 1) * i))
            }
        }
    }

    private fun lerpVector(a: GVector2, b: GVector2, howMuch: Float): GVector2 {
        return a * (1f - howMuch) + b * howMuch
    }

    private fun lerpFloat(a: Float, b: Float, howMuch: Float): Float {
        return (1 - howMuch) * a + howMuch * b
    }

    private fun lerpColor(firstCol: CColor, secondCol: CColor, howMuch: Float): CColor {
        val a = firstCol.alpha
        val r = firstCol.red
        val g = firstCol.green
        val b = firstCol.blue
        return CColor(
            r + (secondCol.red - r) * howMuch,
            g + (secondCol.green - g) * howMuch,
            b + (secondCol.blue - b) * howMuch,
            a + (secondCol.alpha - a) * howMuch
        )
    }

    private inline fun lerpColorsF(firstCol: CFloatColor, secondCol: CFloatColor, howMuch: Float): CFloatColor {
        // Calling the constructor makes a new object, so firstCol itself is not changed while the
        // channels move toward secondCol.
        return CFloatColor(firstCol).apply {
            a = a + (secondCol.a - a) * howMuch
            r = r + (secondCol.r - r) * howMuch
            g = g + (secondCol.g - g) * howMuch
            b = b + (secondCol.b - b) * howMuch
        }
    }

    /**
     * Index 5 with partDivs 4 gives (1, 2, 0.25).
     */
    private fun splitIndex(index: Int, partDivs: Int): Triple<Int, Int, Float> {
        val segId = index / partDivs
        return Triple(
            segId,
            segId + 1,
            (index % partDivs).toFloat() / partDivs
        )
    }

}
