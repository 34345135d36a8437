/*
 * Holds math constants; instance returns the object itself.
 */
package jp.telvifen.math

/**
 * 数学定数。
 */
object MathConst
{
    val instance get() = this

    /** ラジアンを度に変換する係数 */
    const val RAD_TO_DEG: Double = 180.0 / Math.PI
}
