/*
 * Abstract base for curve interpolators, where setPoints supplies control points, corner flags and
 * weights, and getPtAt then returns the point at parameter t within segment index.
 */
package com.telvifen.cubism.doc.model.interpolator.extendedInterpolation

import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.NotSerializableClass

/**
 * 曲線補間のための基底クラス
 *
 */
@NotSerializableClass
abstract class CurveInterpolator {

    abstract fun setPoints(
        points: List<GVector2>,
        isOpen: Boolean,
        corners: List<Boolean>?,
        weights: List<Float>
    )

    abstract fun getPtAt(
        index: Int,
        t: Float,
        outputPt: GVector2 = GVector2()
    ): GVector2?
}
