/*
 * A float rectangle stored as its top-left corner plus width and height. The edges and centre are
 * computed on each read, so only the four fields ever need updating. Every mutator goes through
 * setRect and returns this. The bounding-box constructors grow the rectangle one point at a time
 * through addPoint, whose first call places a zero-size rectangle on that point. The _new methods,
 * toRectF and intersection's default out allocate a new rectangle. union, setRect and buildRect
 * change this one. contains counts points on an edge, but intersects needs an overlap of positive
 * area.
 */
package com.telvifen.graphics3d.type

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.inspector.FloatDef
import com.telvifen.serialize.SerializableClass
import jp.telvifen.type_editor.LDRectF
import java.awt.geom.Rectangle2D
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * float の矩形（左上 x, y と幅・高さ）。
 *
 * x, y, width, height はフィールドとして公開し、Java形式の getX()/getWidth() なども持つ。
 */
@SerializableClass
class GRectF(
    x: Float = 0f,
    y: Float = 0f,
    width: Float = 0f,
    height: Float = 0f
) : ICopyable
{
    // @JvmField makes x a plain field with no generated accessors, which lets the explicit getX()
    // below exist without a JVM signature clash. The same holds for y, width and height.
    @JvmField
    @FloatDef(order = 100)
    var x: Float = x

    @JvmField
    @FloatDef(order = 150)
    var y: Float = y

    @JvmField
    @FloatDef(order = 200)
    var width: Float = width

    @JvmField
    @FloatDef(order = 250)
    var height: Float = height

    //----------------------------------------
    // constructor
    //----------------------------------------
    constructor(r: GRectF) : this(r.x, r.y, r.width, r.height)

    /** 2つの角を含む矩形（どちらの角が小さくてもよい） */
    constructor(p1: GVector2, p2: GVector2) : this(
        min(p1.x, p2.x), min(p1.y, p2.y), Math.abs(p2.x - p1.x), Math.abs(p2.y - p1.y))

    /** xy を交互に並べた配列の外接矩形。空なら (0, 0, 0, 0) */
    constructor(xys: FloatArray) : this()
    {
        var i = 0
        // Pairs are read only while a y value exists, so an odd length drops its last value. An
        // empty or one-element array leaves the default (0, 0, 0, 0).
        while (i + 1 < xys.size)
        {
            // Only the first pair has i == 0, so only it resets the rectangle onto itself instead
            // of being unioned with the origin.
            addPoint(i == 0, xys[i], xys[i + 1])
            i += 2
        }
    }

    /** 点の外接矩形。空なら (0, 0, 0, 0) */
    constructor(points: Collection<GVector2>) : this()
    {
        var first = true
        for (p in points)
        {
            addPoint(first, p.x, p.y)
            // For example, (3, 5) then (1, 8): the first gives (3, 5, 0, 0), and the second widens
            // it to x 1..3 and y 5..8, that is (1, 5, 2, 3).
            first = false
        }
    }

    constructor(r: Rectangle2D) : this(r.x.toFloat(), r.y.toFloat(), r.width.toFloat(), r.height.toFloat())

    private fun addPoint(first: Boolean, px: Float, py: Float)
    {
        if (first)
        {
            setRect(px, py, 0f, 0f)
            return
        }
        // maxX and maxY are read before setRect moves x and y, so the old right and bottom edges
        // survive when the left and top edges shift.
        val nx = min(x, px)
        val ny = min(y, py)
        val mx = max(maxX, px)
        val my = max(maxY, py)
        setRect(nx, ny, mx - nx, my - ny)
    }

    fun getX(): Float = x

    fun getY(): Float = y

    fun getWidth(): Float = width

    fun getHeight(): Float = height

    //----------------------------------------
    // derived values
    //----------------------------------------
    val minX: Float
        get() = x

    val minY: Float
        get() = y

    // This is the right edge. A negative width puts it left of x, and isEmpty then reports true.
    val maxX: Float
        get() = x + width

    val maxY: Float
        get() = y + height

    val centerX: Float
        get() = x + width * 0.5f

    val centerY: Float
        get() = y + height * 0.5f

    /** 中心点（新しいインスタンス） */
    val center: GVector2
        get() = GVector2(centerX, centerY)

    /** 左上の角（新しいインスタンス） */
    val minXminY: GVector2
        get() = GVector2(minX, minY)

    /** 右下の角（新しいインスタンス） */
    val maxXmaxY: GVector2
        get() = GVector2(maxX, maxY)

    /** 幅と高さの長い方 */
    val longer: Float
        get() = max(width, height)

    /** 対角線の長さ */
    val diagonalFast: Float
        get() = sqrt(width * width + height * height)

    /** 幅か高さが0以下 */
    fun isEmpty(): Boolean = width <= 0f || height <= 0f

    //----------------------------------------
    // set / modify
    //----------------------------------------
    fun setRect(x: Float, y: Float, width: Float, height: Float): GRectF
    {
        // No normalisation happens here: negative sizes are stored as given.
        this.x = x
        this.y = y
        this.width = width
        this.height = height
        return this
    }

    fun setRect(r: GRectF): GRectF = setRect(r.x, r.y, r.width, r.height)

    /** r を含むように自分を広げる */
    fun union(r: GRectF): GRectF
    {
        // Unlike buildRect, this keeps an empty rectangle's corner. So (0, 0, 0, 0) union (5, 5,
        // 1, 1) gives (0, 0, 6, 6), because the origin stays a corner.
        val nx = min(x, r.x)
        val ny = min(y, r.y)
        val mx = max(maxX, r.maxX)
        val my = max(maxY, r.maxY)
        return setRect(nx, ny, mx - nx, my - ny)
    }

    /** 空なら r をそのまま、そうでなければ r を含むように自分を広げる */
    fun buildRect(r: GRectF): GRectF = if (isEmpty()) setRect(r) else union(r)

    /** 各辺を d だけ外に広げた新しい矩形 */
    fun expand_new(d: Float): GRectF = expand_new(d, d)

    /** 左右を dx、上下を dy だけ外に広げた新しい矩形 */
    fun expand_new(dx: Float, dy: Float): GRectF = GRectF(x - dx, y - dy, width + 2f * dx, height + 2f * dy)

    /** 上・左・下・右（CInsets と同じ順）をそれぞれ外に広げた新しい矩形 */
    fun expand_new(top: Float, left: Float, bottom: Float, right: Float): GRectF =
        GRectF(x - left, y - top, width + left + right, height + top + bottom)

    /** r と重なる部分（面積が正）があるか */
    fun intersects(r: GRectF): Boolean = r.x < maxX && x < r.maxX && r.y < maxY && y < r.maxY

    /** 辺上を含む */
    fun contains(px: Float, py: Float): Boolean = px >= x && px <= maxX && py >= y && py <= maxY

    /** 辺上を含む */
    operator fun contains(p: GVector2): Boolean = contains(p.x, p.y)

    /** double の矩形（新しいインスタンス） */
    /** この矩形（矩形を持つものと同じ形で使う） */
    fun rect(): GRectF = this

    /** AWT の矩形にしたもの */
    fun toRect(): java.awt.geom.Rectangle2D.Float = java.awt.geom.Rectangle2D.Float(x, y, width, height)

    /** 同じ矩形の写し */
    fun toRectF(): GRectF = GRectF(this)

    // Converts to the double-precision editor rectangle; every float value widens exactly to a
    // double.
    fun toLDRecF(): LDRectF = LDRectF(x.toDouble(), y.toDouble(), width.toDouble(), height.toDouble())

    //----------------------------------------
    // ICopyable
    //----------------------------------------
    override fun deepCopy(param: CopyParam): GRectF = GRectF(this)

    override fun reinit(source: ICopyable, param: CopyParam)
    {
        // A source of any other type throws before anything is copied.
        val src = source as? GRectF
            ?: throw IllegalStateException("reinit type mismatch : $source")
        setRect(src)
    }

    override fun equals(other: Any?): Boolean
    {
        if (other !is GRectF)
        {
            return false
        }
        // This is an exact float comparison of all four values. hashCode below combines the same
        // four values using factor 31.
        return x == other.x && y == other.y && width == other.width && height == other.height
    }

    override fun hashCode(): Int = ((31 * x.hashCode() + y.hashCode()) * 31 + width.hashCode()) * 31 + height.hashCode()

    override fun toString(): String = String.format("GRectF[x=%.3f, y=%.3f, w=%.3f, h=%.3f]", x, y, width, height)

    companion object
    {
        /** 点の外接矩形。空なら (0, 0, 0, 0) */
        fun boundingRect(points: Collection<GVector2>): GRectF = GRectF(points)

        /** 点の外接矩形。空なら (0, 0, 0, 0) */
        fun fromPoints(points: Collection<GVector2>): GRectF = GRectF(points)

        /** 点の外接矩形。空なら (0, 0, 0, 0) */
        fun boundsOf(points: Collection<GVector2>): GRectF = GRectF(points)

        /**
         * a と b の共通部分を out に書いて返す。重ならないときは幅・高さ0。
         */
        fun intersection(a: GRectF, b: GRectF, out: GRectF = GRectF()): GRectF
        {
            // The overlap runs from the larger left and top edges to the smaller right and bottom
            // edges. All four values are read before out is written, so out may be a or b. For
            // example, (0, 0, 2, 2) and (3, 0, 2, 2) give nx = 3 and mx = 2, so the result has
            // width 0 at x = 3.
            val nx = max(a.x, b.x)
            val ny = max(a.y, b.y)
            val mx = min(a.maxX, b.maxX)
            val my = min(a.maxY, b.maxY)
            return out.setRect(nx, ny, max(0f, mx - nx), max(0f, my - ny))
        }
    }
}
