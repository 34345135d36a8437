/*
 * Holds a mutable integer rectangle as left x, top y, width and height, and derives its edges,
 * centre and eight edge points from those four values. The right and bottom edges (maxX, maxY) are
 * exclusive, as contains shows. Conversions to java.awt.Rectangle, GRectF and GVector2 return new
 * objects, and so does translate(CPoint). setRect and translate(dx, dy) change this rectangle.
 */
package com.telvifen.type

import com.telvifen.graphics3d.type.GRectF
import com.telvifen.inspector.IntDef
import com.telvifen.serialize.SerializableClass
import java.awt.Point
import java.awt.Rectangle

/**
 * 整数の矩形（左上 x, y と幅・高さ）。
 */
@SerializableClass
class CRect(
    left: Int = 0,
    top: Int = 0,
    @IntDef(order = 200)
    var width: Int = 0,
    @IntDef(order = 250)
    var height: Int = 0
)
{
    /** 左端 */
    @IntDef(order = 100)
    var x: Int = left

    /** 上端 */
    @IntDef(order = 150)
    var y: Int = top

    constructor(r: Rectangle) : this(r.x, r.y, r.width, r.height)

    constructor(r: CRect) : this(r.x, r.y, r.width, r.height)

    /**
     * Exclusive edge: x = 10 and width = 5 give maxX = 15, and contains(15, y) is false.
     */
    val maxX: Int
        get() = x + width

    val maxY: Int
        get() = y + height

    val minX: Int
        get() = x

    val minY: Int
        get() = y

    /**
     * Integer halving: x = 10 and width = 5 give 12, while center gives 12.5.
     */
    val centerX: Int
        get() = x + width / 2

    val centerY: Int
        get() = y + height / 2

    /** 四隅と各辺の中点 */
    val minXminY: CPoint get() = CPoint(minX, minY)
    val minXcenterY: CPoint get() = CPoint(minX, centerY)
    val minXmaxY: CPoint get() = CPoint(minX, maxY)
    val maxXminY: CPoint get() = CPoint(maxX, minY)
    val maxXcenterY: CPoint get() = CPoint(maxX, centerY)
    val maxXmaxY: CPoint get() = CPoint(maxX, maxY)
    val centerXminY: CPoint get() = CPoint(centerX, minY)
    val centerXmaxY: CPoint get() = CPoint(centerX, maxY)

    /** java.awt.Rectangle（新しいインスタンス） */
    val jrect: Rectangle
        get() = Rectangle(x, y, width, height)

    /**
     * Returns this for chaining.
     */
    fun setRect(x: Int, y: Int, width: Int, height: Int): CRect
    {
        this.x = x
        this.y = y
        this.width = width
        this.height = height
        return this
    }

    fun setRect(r: CRect): CRect = setRect(r.x, r.y, r.width, r.height)

    /**
     * Moves this rectangle in place, unlike translate(CPoint), which returns a new one.
     */
    fun translate(dx: Int, dy: Int)
    {
        x += dx
        y += dy
    }

    /** [d] だけずらした新しい矩形 */
    fun translate(d: CPoint): CRect = CRect(x + d.x, y + d.y, width, height)

    /** 左上と上辺・左辺を含み、右下は含まない（java.awt.Rectangle と同じ） */
    fun contains(px: Int, py: Int): Boolean = px >= x && py >= y && px < x + width && py < y + height

    operator fun contains(p: CPoint): Boolean = contains(p.x, p.y)

    operator fun contains(p: Point): Boolean = contains(p.x, p.y)

    fun toGRect(): GRectF = GRectF(x.toFloat(), y.toFloat(), width.toFloat(), height.toFloat())

    override fun equals(other: Any?): Boolean =
        other is CRect && x == other.x && y == other.y && width == other.width && height == other.height

    /**
     * Built only from the four fields, so equal rectangles hash alike.
     */
    override fun hashCode(): Int = ((31 * x + y) * 31 + width) * 31 + height

    override fun toString(): String = "CRect($x, $y, $width, $height)"

    /** 中心 */
    val center: com.telvifen.graphics3d.type.GVector2
        get() = com.telvifen.graphics3d.type.GVector2(x + width / 2f, y + height / 2f)

    /** [r] と同じ位置・大きさにする */
    fun copyFrom(r: CRect): CRect = setRect(r)
}
