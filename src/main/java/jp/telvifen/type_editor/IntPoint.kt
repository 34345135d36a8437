package jp.telvifen.type_editor

import java.awt.Point

/**
 * 整数の点（輪郭追跡・画素位置）。java.awt.Point なので x, y はフィールドとして読み書きできる。
 */
open class IntPoint : Point
{
    constructor() : super()

    constructor(x: Int, y: Int) : super(x, y)

    // Copies p's coordinates. A null p throws.
    constructor(p: Point) : super(p)
}
