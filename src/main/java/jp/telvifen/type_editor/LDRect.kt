package jp.telvifen.type_editor

import java.awt.Rectangle

/**
 * 整数の矩形。java.awt.Rectangle なので x, y, width, height はフィールドとして読み書きできる。
 */
class LDRect : Rectangle
{
    constructor() : super()

    constructor(x: Int, y: Int, width: Int, height: Int) : super(x, y, width, height)

    constructor(r: Rectangle) : super(r)

    /** 左右を dx、上下を dy だけ外に広げる */
    fun expand(dx: Int, dy: Int)
    {
        // grow moves both sides, so the width grows by 2*dx: (0,0,10,10) expanded by (2,1) gives
        // (-2,-1,14,12).
        grow(dx, dy)
    }

    /**
     * 矩形 (left, top, width, height) との共通部分に縮める。重ならなければ幅・高さ0になる。
     */
    fun trim(left: Int, top: Int, width: Int, height: Int)
    {
        val nx = maxOf(x, left)
        val ny = maxOf(y, top)
        val mx = minOf(x + this.width, left + width)
        val my = minOf(y + this.height, top + height)
        // Sizes are clamped at 0, so rectangles that do not overlap never get a negative size.
        setBounds(nx, ny, maxOf(0, mx - nx), maxOf(0, my - ny))
    }
}
