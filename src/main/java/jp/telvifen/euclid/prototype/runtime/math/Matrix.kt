/*
 * Holds a 4x4 float matrix in a row-major array. It converts between COLLADA text or arrays, a
 * linear part plus translation, and the column-major layout OpenGL takes. Inversion works on a
 * double copy, so the result may overwrite the source.
 */
package jp.telvifen.euclid.prototype.runtime.math

/**
 * 4x4 行列（float）。m[r * 4 + c] が r 行 c 列（行優先）。点は列ベクトルとして右から掛け、平行移動は4列目に入る。
 */
class Matrix
{
    /** 行優先の16要素 */
    val m = FloatArray(16)

    /** 単位行列 */
    constructor()
    {
        m[0] = 1f
        m[5] = 1f
        m[10] = 1f
        m[15] = 1f
    }

    /**
     * 平行移動と、それを除いた 3x3 の線形部分（回転・拡大縮小）に分けたもの。
     */
    class Decomposed(
        /** 行優先の 3x3 */
        val linear: FloatArray,
        /** x, y, z */
        val translation: FloatArray
    )
    {
        /** 平行移動だけを f 倍する（単位の変換用）。線形部分は変えない */
        fun scale(f: Float)
        {
            for (i in 0 until 3)
            {
                translation[i] *= f
            }
        }
    }

    // Rows 0 to 2 are split: their first three entries form the linear part, and their fourth
    // entries m[3], m[7], m[11] form the translation; row 3 is dropped.
    fun decompose(): Decomposed
    {
        val linear = floatArrayOf(
            m[0], m[1], m[2],
            m[4], m[5], m[6],
            m[8], m[9], m[10])
        return Decomposed(linear, floatArrayOf(m[3], m[7], m[11]))
    }

    /** d の線形部分と平行移動を設定する。4行目は (0, 0, 0, 1) にする */
    fun compose(d: Decomposed): Matrix
    {
        for (r in 0 until 3)
        {
            for (c in 0 until 3)
            {
                m[r * 4 + c] = d.linear[r * 3 + c]
            }
            m[r * 4 + 3] = d.translation[r]
        }
        // Row 3 is reset to (0, 0, 0, 1) whatever it held, so any projective part is lost.
        m[12] = 0f
        m[13] = 0f
        m[14] = 0f
        m[15] = 1f
        return this
    }

    /** OpenGL に渡す列優先の16要素 */
    fun toFloatArray(): FloatArray
    {
        val ret = FloatArray(16)
        for (r in 0 until 4)
        {
            for (c in 0 until 4)
            {
                // Transposes: entry (r, c) goes to c * 4 + r, so the x translation m[3] lands at
                // index 12, as column-major order expects.
                ret[c * 4 + r] = m[r * 4 + c]
            }
        }
        return ret
    }

    /** dst に自分の値を写して dst を返す */
    fun copyTo(dst: Matrix): Matrix
    {
        m.copyInto(dst.m)
        return dst
    }

    /**
     * 逆行列を dst に書いて dst を返す（dst は自分でもよい）。逆行列がないときは IllegalStateException。
     */
    fun invertTo(dst: Matrix): Matrix
    {
        // Gauss-Jordan elimination with partial pivoting on [A | I].
        val a = Array(4) { r -> DoubleArray(8) { c -> if (c < 4) m[r * 4 + c].toDouble() else if (c - 4 == r) 1.0 else 0.0 } }
        // a was filled from m before any write to dst, so dst may be this.
        for (col in 0 until 4)
        {
            // The pivot is the row at or below the diagonal with the largest absolute value. Only
            // an exact zero pivot throws, so nearly singular input gives very large values.
            var pivot = col
            for (r in col + 1 until 4)
            {
                if (Math.abs(a[r][col]) > Math.abs(a[pivot][col]))
                {
                    pivot = r
                }
            }
            if (a[pivot][col] == 0.0)
            {
                throw IllegalStateException("matrix is not invertible")
            }
            val tmp = a[pivot]
            a[pivot] = a[col]
            a[col] = tmp
            val p = a[col][col]
            for (c in 0 until 8)
            {
                a[col][c] /= p
            }
            for (r in 0 until 4)
            {
                if (r != col)
                {
                    val f = a[r][col]
                    if (f != 0.0)
                    {
                        for (c in 0 until 8)
                        {
                            a[r][c] -= f * a[col][c]
                        }
                    }
                }
            }
        }
        for (r in 0 until 4)
        {
            for (c in 0 until 4)
            {
                // The left half is now the identity and the right half the inverse; e.g. a
                // translation by (1, 2, 3) inverts to one by (-1, -2, -3).
                dst.m[r * 4 + c] = a[r][c + 4].toFloat()
            }
        }
        return dst
    }

    companion object
    {
        /**
         * values の offset から16個を読む。rowMajor が true なら行優先（COLLADA の並び）、false なら列優先。
         */
        fun fromArray(rowMajor: Boolean, values: FloatArray, offset: Int): Matrix
        {
            val ret = Matrix()
            for (i in 0 until 16)
            {
                val v = values[offset + i]
                if (rowMajor)
                {
                    ret.m[i] = v
                }
                else
                {
                    // Column-major input: value i belongs to row i % 4 and column i / 4, so i = 12
                    // goes to m[3].
                    ret.m[(i % 4) * 4 + i / 4] = v
                }
            }
            return ret
        }

        /**
         * separator で区切られた16個の数値の文字列を読む（前後と連続する区切り・空白は無視する）。
         * rowMajor は fromArray と同じ。
         */
        fun parse(text: String, separator: String, rowMajor: Boolean): Matrix
        {
            val values = text.trim()
                .split(separator, "\n", "\r", "\t")
                .filter { it.isNotBlank() }
                .map { it.trim().toFloat() }
            // Only the first 16 values are used; fewer fail here, and a token that is not a number
            // fails in toFloat.
            require(values.size >= 16) { "matrix needs 16 values : ${values.size}" }
            return fromArray(rowMajor, values.toFloatArray(), 0)
        }
    }
}
