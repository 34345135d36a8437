/*
 * Holds a mutable integer point. The set methods change it in place and return it, while plus,
 * minus and the conversions build new objects. toRect centres a rectangle with integer halving:
 * centre (10, 10) and width 5 give left 10 - 2 = 8.
 */
package com.telvifen.type

import com.telvifen.inspector.IntDef
import com.telvifen.serialize.SerializableClass
import java.awt.Point

/**
 * 整数の点（画面・コンポーネント座標）。
 *
 * x, y はフィールドとして公開し、Java形式の getX()/setX() も持つ。
 */
@SerializableClass
class CPoint(
    @JvmField
    @IntDef(order = 100)
    var x: Int = 0,
    @JvmField
    @IntDef(order = 150)
    var y: Int = 0
)
{
    constructor(p: Point) : this(p.x, p.y)

    constructor(p: CPoint) : this(p.x, p.y)

    /** java.awt.Point（新しいインスタンス） */
    val jpoint: Point
        /**
         * Renamed on the JVM so this getter does not clash with getJpoint() below.
         */
        @JvmName("jpointValue") get() = Point(x, y)

    fun getJpoint(): Point = jpoint

    fun getX(): Int = x

    fun getY(): Int = y

    fun setX(value: Int)
    {
        x = value
    }

    fun setY(value: Int)
    {
        y = value
    }

    /**
     * Returns this so calls can be chained.
     */
    fun set(x: Int, y: Int): CPoint
    {
        this.x = x
        this.y = y
        return this
    }

    fun set(p: CPoint): CPoint = set(p.x, p.y)

    fun set(p: Point): CPoint = set(p.x, p.y)

    fun setZero(): CPoint = set(0, 0)

    operator fun plus(p: CPoint): CPoint = CPoint(x + p.x, y + p.y)

    operator fun minus(p: CPoint): CPoint = CPoint(x - p.x, y - p.y)

    /** この点を中心とする幅 width、高さ height の矩形 */
    fun toRect(width: Int, height: Int): CRect = CRect(x - width / 2, y - height / 2, width, height)

    override fun equals(other: Any?): Boolean = other is CPoint && x == other.x && y == other.y

    /**
     * Built only from the coordinates: (1, 2) gives 31 * 1 + 2 = 33.
     */
    override fun hashCode(): Int = 31 * x + y

    override fun toString(): String = "CPoint($x, $y)"

    /** 同じ座標の [com.telvifen.graphics3d.type.GVector2]（新しいインスタンス） */
    fun toVector2(): com.telvifen.graphics3d.type.GVector2 = com.telvifen.graphics3d.type.GVector2(x.toFloat(), y.toFloat())
}

/** この点を [CPoint] にする */
fun Point.toCPoint(): CPoint = CPoint(this)
