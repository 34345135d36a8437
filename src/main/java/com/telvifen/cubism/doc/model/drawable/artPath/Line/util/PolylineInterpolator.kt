/*
 * Locates a point on a polyline by its fraction of the total length: calcParameters gives each
 * vertex's fraction, and pointAt interpolates linearly within the segment that those fractions
 * select.
 */
package com.telvifen.cubism.doc.model.drawable.artPath.Line.util

import com.telvifen.graphics3d.type.GVector2

/**
 * 折れ線の上の位置を、始点からの長さの割合で表す。
 */
object PolylineInterpolator {

    val instance get() = this

    /** 各点の、始点からの長さの割合（0..1） */
    fun calcParameters(points: List<GVector2>): FloatArray = PathMath.lengthRates(points)

    /** 長さの割合が [parameters] の折れ線 [points] の上で、割合 [t] の位置 */
    fun pointAt(points: List<GVector2>, parameters: FloatArray, t: Float): GVector2 {
        if (points.isEmpty()) return GVector2()
        if (points.size == 1 || t <= parameters.first()) return GVector2(points.first())
        if (t >= parameters.last()) return GVector2(points.last())
        val i = PathMath.indexAtRate(parameters, t)
        val span = parameters[i + 1] - parameters[i]
        // A zero-length span from a repeated vertex gives f = 0, so the segment's start point is
        // returned.
        val f = if (span > 0f) (t - parameters[i]) / span else 0f
        return points[i].interpolate(points[i + 1], f)
    }
}
