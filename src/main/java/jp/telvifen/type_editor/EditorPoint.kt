package jp.telvifen.type_editor

import java.awt.geom.Point2D

/**
 * 編集用の点（double）。java.awt.geom.Point2D.Double なので x, y はフィールドとして読み書きできる。
 */
open class EditorPoint : Point2D.Double
{
    constructor() : super()

    constructor(x: kotlin.Double, y: kotlin.Double) : super(x, y)

    // Copies x and y only, so the new point does not follow later changes to p.
    constructor(p: Point2D) : super(p.x, p.y)

    /**
     * this から to への線形補間の点（新しいインスタンス）。ratio=0 で this、ratio=1 で to。
     */
    fun interpolatePt(to: Point2D, ratio: kotlin.Double): EditorPoint =
        EditorPoint(x + (to.x - x) * ratio, y + (to.y - y) * ratio)
}
