/*
 * A piecewise-linear interpolator: setPoints stores the control points and ignores isOpen, corners
 * and weights, and getPtAt moves from point index toward point index+1 by t.
 */
package com.telvifen.cubism.doc.model.interpolator.extendedInterpolation

import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.type.CollectionUtil

@NotSerializableClass
class LinearInterpolator : CurveInterpolator() {
    private val points = ArrayList<GVector2>()

    override fun setPoints(
        points: List<GVector2>,
        isOpen: Boolean,
        corners: List<Boolean>?,
        weights: List<Float>
    ) {
        CollectionUtil.addAll(this.points, points)
    }

    override fun getPtAt(index: Int, t: Float, outputPt: GVector2): GVector2? {
        // An index past the end returns the stored last point itself, not outputPt; with no points
        // stored, last() throws NoSuchElementException.
        if (index >= points.size)
            return points.last()

        // 元の点の座標を取得
        val pt1 = points[index]
        // The final point has no successor, so outputPt receives a copy of its coordinates and t
        // is ignored.
        val pt2 = points.getOrNull(index + 1)

        // 点の座標を線形補間
        return if (pt2 != null) {
            pt1.interpolate(pt2, t, outputPt)
        }
        else {
            outputPt.apply {
                x = pt1.x
                y = pt1.y
            }
        }
    }
}
