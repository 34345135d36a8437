package jp.telvifen.type_editor

import java.awt.geom.Rectangle2D

/**
 * double の矩形。java.awt.geom.Rectangle2D.Double なので x, y, width, height はフィールドとして読み書きできる。
 */
class LDRectF : Rectangle2D.Double
{
    constructor() : super()

    constructor(x: kotlin.Double, y: kotlin.Double, width: kotlin.Double, height: kotlin.Double) : super(x, y, width, height)

    // Copies the bounds of any Rectangle2D, a Float one included, as doubles.
    constructor(r: Rectangle2D) : super(r.x, r.y, r.width, r.height)
}
