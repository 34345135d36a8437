/*
 * A double 2D vector whose x and y live in the EditorPoint superclass, so it can be passed
 * wherever a point is expected; operations ending in _ can be chained because each returns the
 * receiver, while unit and mul_new leave this vector as it is.
 */
package jp.lanlanex.graphics.geom

import jp.telvifen.type_editor.EditorPoint
import java.awt.geom.Point2D
import kotlin.math.sqrt

/**
 * 2次元ベクトル（double）。EditorPoint として点の代わりにも渡せる。
 *
 * 名前が _ で終わる演算は自分を書き換えて自分を返す。
 */
class Vector2d : EditorPoint
{
    constructor() : super()

    constructor(x: kotlin.Double, y: kotlin.Double) : super(x, y)

    /** from から to へ向かうベクトル（to - from） */
    constructor(from: Point2D, to: Point2D) : super(to.x - from.x, to.y - from.y)

    // Euclidean length; for example (3, 4) gives 5.
    fun length(): kotlin.Double = sqrt(x * x + y * y)

    /** 同じ向きの長さ1のベクトル（新しいインスタンス）。長さ0ならゼロベクトル */
    fun unit(): Vector2d
    {
        val len = length()
        // The len > 0 check avoids dividing by zero, which would give NaN components; for example
        // (3, 4) becomes (0.6, 0.8).
        return if (len > 0.0) Vector2d(x / len, y / len) else Vector2d()
    }

    fun add_(v: Point2D?): Vector2d
    {
        // A null argument leaves the vector unchanged, as in sub_.
        if (v != null)
        {
            x += v.x
            y += v.y
        }
        return this
    }

    /** v を引く。null はゼロベクトルとして扱う */
    fun sub_(v: Point2D?): Vector2d
    {
        if (v != null)
        {
            x -= v.x
            y -= v.y
        }
        return this
    }

    fun mul_(d: kotlin.Double): Vector2d
    {
        x *= d
        y *= d
        return this
    }

    /** d 倍した新しいベクトル */
    fun mul_new(d: kotlin.Double): Vector2d = Vector2d(x * d, y * d)

    // Delegates to Point2D.distanceSq, which skips the square root, so results compare in squared
    // units.
    companion object
    {
        /** 2点間の距離の2乗 */
        fun distanceSq(p1: Point2D, p2: Point2D): kotlin.Double = p1.distanceSq(p2)
    }
}
