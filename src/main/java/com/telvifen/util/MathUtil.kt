/*
 * Float-oriented math helpers in one stateless singleton: constants and aliases, clamping, 2D
 * angles from atan2, integer and decimal rounding, table interpolation and matrix inversion. The
 * angle helpers share one wrapping step that adds or subtracts TWO_PI until a difference lies
 * within [-π, π]. invertMatrix builds an augmented [A | I] copy and passes it to determinant,
 * whose Gauss-Jordan elimination yields the determinant and leaves the inverse in the right half.
 */
package com.telvifen.util

import com.telvifen.graphics3d.type.GVector2
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.floor

object MathUtil {
    val instance get() = this

    val PI = 3.1415926535897932384626433832795f
    val TWO_PI = 2f * PI
    val DEG_TO_RAD = 0.017453292f
    val RAD_TO_DEG = 57.29578f
    val HALF_PI = PI / 2f
    private val INV_PI = 1f / PI
    private val INV_TWO_PI = 1f / TWO_PI
    val EPSILON = 0.000001f
    val LOOSE_EPSILON = 0.001f
    private val EPSILON_ALT = 0.000001f

    /** Other names callers use for the constants above. */
    val PI2 = TWO_PI
    val TO_RAD = DEG_TO_RAD
    val radToDeg get() = RAD_TO_DEG
    const val epsilon = 0.000001f

    fun epsilon(): Float = epsilon

    fun getEpsilon(): Float = epsilon

    fun degreesPerRadian(): Float = RAD_TO_DEG

    fun twoPi(): Float = TWO_PI

    fun getTwoPI(): Float = TWO_PI

    fun getLooseEpsilon(): Float = LOOSE_EPSILON

    /**
     * digits桁に丸めます ([roundToDigits])。
     */
    fun round(value: Double, digits: Int = 3): Double = roundToDigits(value, digits)

    /**
     * valueをmin〜maxの範囲に収めます。
     */
    fun clamp(value: Int, min: Int, max: Int): Int = if (value < min) min else if (value > max) max else value

    fun clamp(value: Float, min: Float, max: Float): Float = if (value < min) min else if (value > max) max else value

    fun clamp(value: Double, min: Double, max: Double): Double = if (value < min) min else if (value > max) max else value

    fun clampInt(value: Int, min: Int, max: Int): Int = clamp(value, min, max)

    /**
     * valueをlow〜highの範囲に収めます(3つの値の中央値)。
     */
    fun mid(low: Float, value: Float, high: Float): Float = clamp(value, low, high)

    fun min(a: Int, b: Int): Int = kotlin.math.min(a, b)

    fun min(a: Float, b: Float): Float = kotlin.math.min(a, b)

    fun max(a: Int, b: Int): Int = kotlin.math.max(a, b)

    fun max(a: Float, b: Float): Float = kotlin.math.max(a, b)

    fun abs(value: Int): Int = kotlin.math.abs(value)

    fun abs(value: Float): Float = kotlin.math.abs(value)

    fun sqrt(value: Float): Float = kotlin.math.sqrt(value)

    fun pow(base: Float, exponent: Float): Float = Math.pow(base.toDouble(), exponent.toDouble()).toFloat()

    fun sin(radians: Float): Float = kotlin.math.sin(radians)

    fun cos(radians: Float): Float = kotlin.math.cos(radians)

    /**
     * fromからtoへの回転角(ラジアン、[-π, π]、反時計回りが正)を計算します。
     */
    fun angleBetween(from: GVector2, to: GVector2): Float = signedAngleBetweenVectors(to, from)

    /**
     * a/bを切り上げた整数を返します。
     */
    fun ceilDiv(a: Int, b: Int): Int = -Math.floorDiv(-a, b)

    /**
     * valueをunitの倍数に切り上げます。
     */
    fun roundUp(value: Int, unit: Int): Int = ceilDiv(value, unit) * unit

    /**
     * 整数の10進数での桁数を返します(符号は数えません)。
     */
    fun digitCount(value: Int): Int = kotlin.math.abs(value.toLong()).toString().length

    /**
     * Delegates to jp.lanlanex.util.MathUtil, which has the same simple name.
     */
    fun gcd(a: Int, b: Int): Int = jp.lanlanex.util.MathUtil.gcd(a, b)

    /**
     * minimumを2倍していき、value以上になった最初の値を返します。31回で届かない場合は0を返します。
     */
    fun roundUpByDoubling(value: Int, minimum: Int): Int {
        // Example: value 100 with minimum 16 checks 16, 32 and 64, then returns 128; with minimum
        // 0 the total stays 0, so any positive value returns 0.
        var total = minimum
        for ((i) in 30.downTo(0).withIndex()) {
            if (value <= total) return total
            total *= 2
        }
        return 0
    }

    /*
     * 最大値を取得します。可変長引数を受け取ります。
     */
    fun maxInt(vararg values: Int): Int {
        // Kotlin assert only checks when JVM assertions are enabled; otherwise an empty call fails
        // at values[0] with ArrayIndexOutOfBoundsException.
        assert(values.isNotEmpty())
        var max = values[0]
        var i = 1
        while (i < values.size) {
            if (values[i] > max) {
                max = values[i]
            }
            i++
        }
        return max
    }

    /**
     * xをstepの倍数のうち四捨五入で最も近い値に丸めます。
     */
    fun roundToStep(x: Float, step: Float): Float {
        // toInt truncates toward zero, so adding or subtracting half a step rounds half away from
        // zero: x = 7, step = 5 gives (9.5 / 5).toInt() = 1, so 5; x = -8 gives (-10.5 /
        // 5).toInt() = -2, so -10.
        return if (x > 0f)
            ((x + step * 0.5f) / step).toInt() * step
        else
            ((x - step * 0.5f) / step).toInt() * step
    }

    /**
     * ベクトル同士のなす角を計算します。
     */
    fun angleBetweenVectors(v1: GVector2, v2: GVector2): Float {
        return normalizedAngleBetween(v1.x, v1.y, v2.x, v2.y)
    }

    /**
     * 2つのベクトルのなす角を0〜πの範囲で計算します。
     */
    private fun normalizedAngleBetween(
      x1: Float, y1: Float, x2: Float, y2: Float
    ): Float {
        // Both atan2 results lie in [-π, π], so each loop runs at most once. Example: 170° and
        // -170° give 340°, which wraps to -20° and is returned as 20° (in radians).
        var diff = atan2(y1, x1) - atan2(y2, x2)
        while (diff < -Math.PI) diff += TWO_PI
        while (diff > Math.PI) diff -= TWO_PI
        return if (diff < 0f) -diff else diff
    }

    /**
     * 始角から終角への回転角を求めます。
     */
    fun signedAngleBetweenVectors(v2: GVector2, v1: GVector2): Float {
        return normalizeAngleDiff(atan2(v2.y, v2.x), atan2(v1.y, v1.x))
    }

    /**
     * 角度差を正規化します。
     */
    fun normalizeAngleDiff(a1: Float, a2: Float): Float {
        var diff = a1 - a2
        while (diff < -Math.PI) diff += TWO_PI
        while (diff > Math.PI) diff -= TWO_PI
        return diff
    }

    /**
     * 角度を[-180,180)の範囲内に正規化します。
     */
    fun normalizeDegrees(degrees: Float): Float {
        // Shifting by 180 lets floor map onto [0, 360) before shifting back: 190 gives 370 - 360 -
        // 180 = -170, and 180 gives -180.
        val shifted = degrees + 180f
        return shifted - floor(shifted / 360f) * 360f - 180f
    }

    /**
     * 逆行列を計算し、行列式を返します。行列はn×nのフラットな行優先配列です。
     */
    fun invertMatrix(matrix: FloatArray, n: Int, out: FloatArray?): Float {
        val expandedMatrix = FloatArray(2 * n * n)
        val expandedWidth = 2 * n
        var r = 0
        while (r < n) {
            for (c in 0..n - 1) {
                expandedMatrix[expandedWidth * r + c] = matrix[n * r + c]
                expandedMatrix[expandedWidth * r + c + n] = if (r == c) 1f else 0f
            }
            r++
        }

        val det = determinant(expandedMatrix, n)

        // out stays untouched when it is null or the matrix is singular. Example: diag(2, 4) with
        // n = 2 returns 8 and writes [0.5, 0, 0, 0.25].
        if (out != null && det != 0f) {
            r = 0
            while (r < n) {
                for (c in 0 until n) {
                    out[n * r + c] = expandedMatrix[expandedWidth * r + c + n]
                }
                r++
            }
        }
        return det
    }

    // 内部メソッド: 行列を破壊してdeterminantを計算します。
    private fun determinant(matrix: FloatArray, n: Int): Float {
        // Product of the pivots, negated on each row swap, which equals the determinant of the
        // left n × n block.
        var total = 1f
        val width = 2 * n
        var r = 0
        while (r <= n - 1) {
            val firstRow = r * width
            var firstColRow = firstRow
            // ピボットとなる非ゼロ要素を探す
            run {
                var firstNonZero = r
                while (firstNonZero < n) {
                    if (matrix[firstColRow + r] != 0f) break
                    firstColRow += width
                    firstNonZero++
                }
                // run is inline, so this return leaves determinant with 0 and the array only
                // partly reduced; only an exact 0f counts as zero.
                if (firstNonZero == n) return 0f
                // 行交換
                if (firstNonZero != r) {
                    val v1 = r * width
                    val v2 = firstNonZero * width
                    var idx = r
                    while (idx < width) {
                        val temp = matrix[v1 + idx]
                        matrix[v1 + idx] = matrix[v2 + idx]
                        matrix[v2 + idx] = temp
                        idx++
                    }
                    total = -total
                }
            }
            val pivot = matrix[firstRow + r]
            total *= pivot
            matrix[firstRow + r] = 1f
            // ピボット行の正規化
            for (idx in r + 1 until width) {
                matrix[firstRow + idx] /= pivot
            }
            // 全行のピボット列成分をゼロ化
            for (c in n - 1 downTo 0) {
                if (r == c) continue
                val factor = matrix[c * width + r]
                matrix[c * width + r] = 0f
                for (idx in r + 1 until width) {
                    matrix[c * width + idx] -= matrix[firstRow + idx] * factor
                }
            }
            r++
        }
        return total
    }

    /**
     * 第1、第2の数値間における数値valueの逆線形補間を0〜1の範囲で計算します。
     */
    fun inverseLerpClamped(first: Float, second: Float, value: Float): Float {
        // Example: first 10, second 20 and value 15 gives 0.5, and value 25 clamps to 1. With
        // first == second the result is ±Infinity, clamped to 0 or 1, or NaN when value == first,
        // which passes both tests.
        val t = (value - first) / (second - first)
        return if (t < 0f) 0f else if (t > 1f) 1f else t
    }

    /**
     * 数値とその2次元グラフ値からの補間値を返します。xは数値で、dataはx,yのペアを並べた配列です。
     */
    fun interpolateTable(x: Float, data: FloatArray): Float {
        assert(data.isNotEmpty())
        assert(data.size % 2 == 0)

        if (x <= data[0]) return data[1]
        if (x >= data[data.size - 2]) return data[data.size - 1]

        val endIndex = data.size / 2 - 1
        var i = 1
        while (i <= endIndex) {
            // The x values must ascend. Example: data [0,0, 10,100, 20,0] with x = 15 skips i = 1,
            // and at i = 2 returns 100 + (0 - 100) * 5 / 10 = 50.
            if (x <= data[2 * i]) {
                val fromX = data[2 * (i - 1)]
                val toX = data[2 * i]
                val fromY = data[2 * (i - 1) + 1]
                val toY = data[2 * i + 1]

                return fromY + (toY - fromY) * (x - fromX) / (toX - fromX)
            }
            i++
        }
        // Reached only when x is NaN, since every comparison with NaN is false and any other x is
        // caught by i = endIndex at the latest.
        assert(false)
        return data[data.size - 1]
    }

    fun roundToDigits(float: Float, digits: Int = 3): Float {
        val df = DecimalFormat()
        df.decimalFormatSymbols = DecimalFormatSymbols(Locale.ROOT)
        df.isGroupingUsed = false
        df.maximumFractionDigits = digits
        // DecimalFormat uses root-locale symbols, so toFloat can parse the text, and HALF_EVEN
        // rounding.
        return df.format(float).toFloat()
    }

    fun roundToDigits(double: Double, digits: Int = 3): Double {
        val df = DecimalFormat()
        df.decimalFormatSymbols = DecimalFormatSymbols(Locale.ROOT)
        df.isGroupingUsed = false
        df.maximumFractionDigits = digits
        return df.format(double).toDouble()
    }

    fun roundHalfUpToDigits(value: Float, digits: Int): Float {
        var multiplier = value
        repeat(digits) {
            multiplier *= 10f
        }
        // toInt truncates toward zero, so ±0.5 rounds half away from zero, and values beyond Int
        // range saturate. Example: 1.236 with digits 2 scales to about 123.6, becomes 124, then
        // 1.24.
        var rounded = if (multiplier > 0f)
            (multiplier + 0.5f).toInt().toFloat()
        else
            (multiplier - 0.5f).toInt().toFloat()
        repeat(digits) {
            rounded /= 10f
        }
        return rounded
    }


    /** Distance between the points ([x1], [y1]) and ([x2], [y2]). */
    fun distance(x1: Int, y1: Int, x2: Int, y2: Int): Float =
        kotlin.math.hypot((x2 - x1).toDouble(), (y2 - y1).toDouble()).toFloat()
}
