/*
 * Derives per-region sizes from the context settings: a density for point placement, several
 * margins and an expanded bounding rectangle. The init block computes a scale exponent from the
 * region's size relative to the largest region, raises pointDensityScale to that exponent and
 * feeds the result to the density and margin formulas. bounds is computed last because it reads
 * boundsMargin.
 */
package com.telvifen.graphics.image.polygonMaker2

import jp.telvifen.type_editor.LDRect
import java.awt.Rectangle

class PolygonParams(context: PolygonMakerContext, regionMap: RegionMap, regionInfo: RegionMap.RegionInfo) {

    val baseDensity: Double

    val boundsMargin: Int

    val polygonMargin: Double

    val innerMargin: Double

    val scaledBoundsMargin: Double

    val bounds: LDRect

    init {
        val exponent = computeScaleExponent(context, regionMap, regionInfo)
        val pointDensity = computePointDensity(context, exponent)
        val boundsDensity = computeBoundsDensity(context, exponent)
        baseDensity = computeBaseDensity(context, pointDensity)
        boundsMargin = computeBoundsMargin(context, boundsDensity)
        polygonMargin = computePolygonMargin(context, boundsDensity)
        innerMargin = computeInnerMargin(context, boundsDensity)
        scaledBoundsMargin = computeScaledBoundsMargin(context, boundsDensity)
        bounds = computeBounds(context, regionInfo)
    }

    /**
     * Takes the square-root size ratio of this region to the largest, multiplies it by
     * pointSpacing when that is positive, clamps it to at least 0.1 and returns its log base 0.1.
     * A region a quarter of the largest's area gives ratio 0.5 and exponent about 0.301; the
     * largest region gives 0, any ratio at or below 0.1 gives 1, and a ratio above 1 gives a
     * negative exponent.
     */
    private fun computeScaleExponent(context: PolygonMakerContext, regionMap: RegionMap, regionInfo: RegionMap.RegionInfo): Double {
        val largestSqrt = Math.sqrt(regionMap.largestRegion.pixelCount.toDouble())
        val spanSqrt = Math.sqrt(regionInfo.pixelCount.toDouble())
        var exponent = if (largestSqrt != 0.0) spanSqrt / largestSqrt else 1.0

        if (context.pointSpacing > 0.0) {
            exponent *= context.pointSpacing
        }
        if (exponent < 0.1) {
            exponent = 0.1
        }
        return Math.log(exponent) / Math.log(0.1)
    }

    /**
     * With pointDensityScale 4 and exponent 0.5 the result is 2; exponent 0 gives 1 whatever the
     * scale. computeBoundsDensity uses the same formula.
     */
    private fun computePointDensity(context: PolygonMakerContext, exponent: Double): Double {
        return Math.pow(context.setting.pointDensityScale.toDouble(), exponent)
    }

    private fun computeBoundsDensity(context: PolygonMakerContext, exponent: Double): Double {
        return Math.pow(context.setting.pointDensityScale.toDouble(), exponent)
    }

    /**
     * Grows with the square of the scaled density; innerDensity 3 with density 2 gives 12.
     */
    private fun computeBaseDensity(context: PolygonMakerContext, scaledDensity: Double): Double {
        return context.innerDensity * scaledDensity * scaledDensity
    }

    /**
     * Truncates toward zero: a margin setting of 10, sizeRatio 1.5 and divisor 2 give 7 here,
     * while scaledBoundsMargin keeps 7.5.
     */
    private fun computeBoundsMargin(context: PolygonMakerContext, divisor: Double): Int {
        return (context.setting._boundsPolygonMargin1024 * context.sizeRatio / divisor).toInt()
    }

    private fun computePolygonMargin(context: PolygonMakerContext, divisor: Double): Double {
        return context.setting.polygonMinMargin * context.sizeRatio / divisor
    }

    /**
     * Divides by the squared density, so this margin shrinks faster than the others as the density
     * grows.
     */
    private fun computeInnerMargin(context: PolygonMakerContext, divisor: Double): Double {
        return context.setting._boundsPolygonInnerMargin1024 * context.sizeRatio / Math.pow(divisor, 2.0)
    }

    private fun computeScaledBoundsMargin(context: PolygonMakerContext, divisor: Double): Double {
        return context.setting._boundsPolygonMargin1024 * context.sizeRatio / divisor
    }

    /**
     * Builds the region's box, passes boundsMargin to expand for both axes, then trims the result
     * to the image area starting at (0, 0).
     */
    private fun computeBounds(context: PolygonMakerContext, regionInfo: RegionMap.RegionInfo): LDRect {
        val region = LDRect(regionInfo.minX, regionInfo.minY, regionInfo.spanX, regionInfo.spanY)
        val expanded = LDRect(region as Rectangle)
        expanded.expand(this.boundsMargin, this.boundsMargin)
        expanded.trim(0, 0, context.image.width, context.image.height)
        return expanded
    }
}
