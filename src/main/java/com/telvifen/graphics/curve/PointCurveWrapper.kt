/*
 * Copies each control point's position and corner flag into a PointCurve point, hands the array to
 * PointCurve with the open flag, and keeps the path it then reports. That path stays null until
 * the first setPoints call and reflects only the latest one.
 */
package com.telvifen.graphics.curve

import jp.telvifen.type_editor.LDPath
import jp.lanlanex.grid.ptCurve.CurvePt
import jp.lanlanex.grid.ptCurve.PointCurve

/**
 * 制御点列から PointCurve を介してパスを生成する
 */
class PointCurveWrapper {
    private val curve: PointCurve

    /**
     * setPoints で生成されたパス
     */
    var path: LDPath? = null
        private set


    constructor() {
        curve = PointCurve()
    }

    constructor(curvePoints: List<CPointCurve.CCurvePt>, isOpen: Boolean) {
        curve = PointCurve()
        setPoints(curvePoints, isOpen)
    }

    /**
     * もとのデータをもとに逐次点パスを作る
     */
    fun setPoints(curvePoints: List<CPointCurve.CCurvePt>, isOpen: Boolean) {
        curve.setOpen(isOpen)
        val pts: Array<CurvePt?> = arrayOfNulls(curvePoints.size)
        for (i in pts.indices) {
            pts[i] = CurvePt(
                curvePoints[i].point.x, curvePoints[i].point.y, curvePoints[i].isCorner, false, 1f
            )
        }
        curve.setPt(pts)
        this.path = curve.path
    }
}
