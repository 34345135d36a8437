/*
 * Splits a list of curve points into SplineCurve pieces at corner points, then maps a point index
 * and a parameter onto the right piece. Call setPoints first, because it rebuilds curves and sets
 * pointCount, loopStart and singleCurve, which evaluate and wrapIndex read. Each corner node is
 * stored in two pieces, so a piece with n nodes covers n-1 segments.
 */
package com.telvifen.graphics.curve

import com.telvifen.graphics3d.type.GVector2

class CurveChain {

    private val curves = CyclicList<SplineCurve>(ArrayList())
    private var loopStart: Int = 0
    private var pointCount: Int = 0
    private var closed: Boolean = true
    private var singleCurve: Boolean = false

    fun setPoints(points: List<CurvePoint>, closed: Boolean) {
        // Clearing removes the old curves, and singleCurve and loopStart are reset before either
        // branch runs.
        curves.clear()
        singleCurve = false
        loopStart = 0
        pointCount = points.size
        this.closed = closed

        if (closed) {
            curves.add(SplineCurve())
            curves.last().setOpen(true)
            for (i in 0..<points.size) {
                curves.last().addNode(GVector2(points[i].point.x, points[i].point.y))
                // A corner at an inner index ends the current piece and starts a new piece from
                // the same point. With two or fewer points, or at the last point, nothing is
                // split.
                if (points.size > 2 && i < points.size - 1 && points[i].isCorner) {
                    curves.last().buildClosed()
                    curves.add(SplineCurve())
                    curves.last().setOpen(true)
                    curves.last().addNode(GVector2(points[i].point.x, points[i].point.y))
                }
            }
            curves.last().buildClosed()
        } else {
            singleCurve = true
            for (i in 0 until points.size) {
                if (points[i].isCorner) {
                    // The first corner becomes the start of the loop, so every piece begins at a
                    // corner.
                    loopStart = i
                    singleCurve = false
                    break
                }
            }

            if (singleCurve) {
                curves.add(SplineCurve())
                curves.last().setControlPoints(points, false, null)
            } else {
                val sortedPoints = ClippingMaskPool(points)
                curves.add(SplineCurve())
                curves.last().setOpen(true)
                for (i in loopStart until loopStart + sortedPoints.size) {
                    curves.last().addNode(GVector2(sortedPoints[i].point.x, sortedPoints[i].point.y))
                    if (sortedPoints[i].isCorner && sortedPoints.wrapIndex(i) != loopStart) {
                        curves.last().buildClosed()
                        curves.add(SplineCurve())
                        curves.last().setOpen(true)
                        curves.last().addNode(GVector2(sortedPoints[i].point.x, sortedPoints[i].point.y))
                    }
                }
                // Adding the start point again closes the loop back onto the first corner.
                curves.last().addNode(GVector2(sortedPoints[loopStart].point.x, sortedPoints[loopStart].point.y))
                curves.last().buildClosed()
            }
        }
    }

    fun evaluate(i: Int, f1: Float): GVector2? {
        // Pieces are built from loopStart onward, so the index is shifted by loopStart and then
        // wrapped into 0 until pointCount.
        val index = wrapIndex(i - loopStart)

        if (singleCurve) {
            return curves.last().evaluateClamped(index, f1)
        }

        var i1 = index
        for (index1 in 0..<curves.size) {
            // Subtracts each piece's segment count until the index falls inside a piece. With
            // pieces of 3 and 4 nodes, index 3 becomes 1 and then -2, so segment -2+3=1 of the
            // second piece is used.
            i1 -= curves[index1].getNodeCount() - 1
            if (i1 < 0) {
                val i2 = i1 + (curves[index1].getNodeCount() - 1)
                return curves[index1].evaluateClamped(i2, f1)
            }
        }

        return curves.last().evaluateClamped(index, f1)
    }

    fun wrapIndex(i: Int): Int {
        // Keeps negative indices in range: with pointCount 5, -1 gives (-1%5+5)%5 = 4.
        return if (i < 0) (i % pointCount + pointCount) % pointCount else i % pointCount
    }
}
