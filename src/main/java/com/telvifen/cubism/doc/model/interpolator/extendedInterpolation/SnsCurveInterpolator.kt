/*
 * Delegates to a CPointCurve: setPoints rebuilds the curve's point list with corner flags and the
 * open flag, and getPtAt evaluates one segment of that curve.
 */
package com.telvifen.cubism.doc.model.interpolator.extendedInterpolation

import com.telvifen.graphics.curve.CPointCurve
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.NotSerializableClass

@NotSerializableClass
class SnsCurveInterpolator : CurveInterpolator() {
    private val curve = CPointCurve()

    override fun setPoints(
        points: List<GVector2>,
        isOpen: Boolean,
        corners: List<Boolean>?,
        weights: List<Float>
    ) {
        // Clearing first makes each call replace the earlier points rather than extend them;
        // weights are unused.
        curve.curvePoints.clear()
        // A null corners list makes every point smooth. When corners is given, it needs an entry
        // for each point, or get throws.
        curve.curvePoints += points.mapIndexed { index, point ->
            CPointCurve.CCurvePt(point, corners?.get(index) ?: false)
        }
        curve.isOpen = isOpen
        curve.refresh()
    }

    override fun getPtAt(index: Int, t: Float, outputPt: GVector2): GVector2? {
        // A null result from the curve is passed through, and outputPt is left unchanged.
        val coord = curve.evaluateSegment(index, t) ?: return null
        outputPt.x = coord.x
        outputPt.y = coord.y

        return outputPt
    }
}
