/*
 * Turns PathMeasure's cumulative lengths into fractions of the total length, finds the span that a
 * fraction falls in, and interpolates linearly.
 */
package com.telvifen.cubism.doc.model.drawable.artPath.Line.util

import com.telvifen.cubism.doc.model.drawable.artPath.Line.Utils.PathMeasure
import com.telvifen.graphics3d.type.GVector2

/**
 * 折れ線の長さの割合の計算。
 */
object PathMath {

    /** 始点から各点までの長さの、全長に対する割合（0..1。全長が 0 なら点の番号の割合） */
    fun lengthRates(points: List<GVector2>): FloatArray {
        val len = PathMeasure.length(points)
        // An empty list has no last entry, so total is 0 and an empty array is returned.
        val total = len.lastOrNull() ?: 0f
        // Points (0,0), (3,0), (3,4) give lengths [0, 3, 7] and rates [0, 3/7, 1]; when all points
        // coincide, rates are spread by index, so three points give [0, 0.5, 1].
        return if (total > 0f) FloatArray(len.size) { len[it] / total }
        else FloatArray(len.size) { if (len.size > 1) it.toFloat() / (len.size - 1) else 0f }
    }

    /** 割合 [rate] の位置を含む区間の始めの点の番号 */
    fun indexAtRate(rates: FloatArray, rate: Float): Int {
        // Returns the first i whose next rate is above rate: with rates [0, 0.43, 1], a rate of
        // 0.5 gives 1.
        for (i in 0 until rates.size - 1) {
            if (rate < rates[i + 1]) return i
        }
        // A rate at or past the last entry falls back to the last span start, size - 2; fewer than
        // two rates give 0.
        return maxOf(0, rates.size - 2)
    }

    /** [a] と [b] の間の [t] の位置 */
    fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t
}
