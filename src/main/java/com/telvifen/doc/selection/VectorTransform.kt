/*
 * Defines a 2D point transform in which one abstract single-vector method does the work. The
 * array, list and interleaved-float overloads loop over that method and pass along a position
 * index. Each overload writes into an output given by the caller and returns it, or allocates a
 * new output by default. DEFAULT copies input to output, and it is what the companion returns as
 * the identity.
 */
package com.telvifen.doc.selection

import com.telvifen.graphics3d.type.GVector2

/**
 * 2Dベクタ位置の変換に使う
 */
interface VectorTransform {

    /**
     * 単一のベクタを変換する
     *
     * @param src 入力
     * @param ret 出力先
     * @param index 変換のインデックス
     */
    fun transform(src: GVector2, ret: GVector2 = GVector2(), index : Int = -1) : GVector2;

    /**
     * 配列変換
     */
    fun transform(src: Array<GVector2>, ret: Array<GVector2>): Array<GVector2> {
        // ret must be at least as long as src; each element is transformed into ret[i] and given
        // its array index.
        src.forEachIndexed { i, v ->
            transform(v, ret[i], i);
        }
        return ret;
    }

    /**
     * 列変換
     */
    fun transform(src: List<GVector2>, ret: List<GVector2> = src.map { GVector2(it) }): List<GVector2> {
        // The default ret copies every input vector first, so the results land in fresh vectors
        // rather than in the src elements.
        src.forEachIndexed { i, v ->
            transform(v, ret.get(i), i);
        }
        return ret;
    }

    /**
     * x, yが交互に並んだ配列を変換する
     */
    fun transform(src: FloatArray, ret : FloatArray = FloatArray(src.size)) : FloatArray {
        val input = GVector2();
        val output = GVector2();
        var i = 0;
        // Steps through the array in pairs. With an odd size such as 5, floats 0 to 3 are
        // transformed and ret[4] is left untouched.
        while (i < src.size - 1) {
            input.x = src[i];
            input.y = src[i + 1];
            // The index passed is the float offset (0, 2, 4 and so on), not the pair number.
            transform(input, output, i);
            ret[i] = output.x;
            ret[i + 1] = output.y;

            i += 2;
        }
        return ret;
    }

    /**
     * x, yが交互に並んだ配列を新しい配列へ変換する
     */
    fun transformFloats(src: FloatArray): FloatArray = transform(src, FloatArray(src.size))

    /**
     * 単一のベクタを新しいベクタへ変換する
     */
    fun transformVector(src: GVector2): GVector2 = transform(src)

    /** 点の並びを変換した新しい並び */
    fun transformVectorList(src: List<GVector2>): List<GVector2> = transform(src)

    /**
     * 入力をそのまま出力へ写す変換 (共有インスタンス)
     */
    object DEFAULT : VectorTransform {
        override fun transform(src: GVector2, ret: GVector2, index : Int) : GVector2 {
            ret.x = src.x;
            ret.y = src.y;
            return ret;
        }

        override fun transform(src: FloatArray, ret: FloatArray): FloatArray {
            // Copies the whole array, including a trailing unpaired float that the interface's
            // pairwise version would skip.
            src.copyInto(destination = ret, 0, 0, src.size)
            return ret;
        }

        fun identity(): VectorTransform = this
    }

    /**
     * 変換を引数で受け取る形の補助関数
     */
    object VectorTransforms {
        fun transformFloats(transform: VectorTransform, src: FloatArray): FloatArray = transform.transform(src)
    }

    companion object Holder {
        private val IDENTITY: VectorTransform = DEFAULT

        public val identity : VectorTransform get() = IDENTITY

        fun identity(): VectorTransform = IDENTITY

        fun transformVectorList(transform: VectorTransform, src: List<GVector2>): List<GVector2> = transform.transform(src)
    }
}
