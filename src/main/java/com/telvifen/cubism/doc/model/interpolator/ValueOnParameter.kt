/*
 * Pairs a float position on a parameter with the keyform binding that supplies its keys and range.
 * isOnKey tests the position against the first and last keys. wrappedValue folds it into the
 * binding's range through wrap. findKey hands the pair to VirtualKeyOnParameter.find to locate a
 * key.
 */
package com.telvifen.cubism.doc.model.interpolator

import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.type.CParameterGuid
import kotlin.math.floor

/**
 * パラメーター上の値とキーバインディング情報を持つクラス
 *
 * @property binding キーバインディング情報
 * @property value キーバインディング上の値
 */
@NotSerializableClass
class ValueOnParameter(
        binding: KeyformBindingSource = KeyformBindingSource(),
        value: Float = 0.0f
)
{
    // Properties //////////////////////////////////////////////////////////
    /**
     * キーバインディング情報
     */
    var binding: KeyformBindingSource = binding
        private set

    /**
     * キーバインディング上の値
     */
    var value: Float = value
        private set

    @DontSerialize
    val parameterGuid: CParameterGuid
        get() = binding.parameterGuid

    /**
     * キー上にあるかどうか
     *
     * 繰り返しキーバインディング、キーが無い場合、もしくは値がキーの範囲内の場合true
     */
    @DontSerialize
    val isOnKey: Boolean
        get()
        {
            // 繰り返しキーバインディングはどんな場所でもtrue
            if (binding.isRepeat)
            {
                return true
            }

            // キーが1つもなければ何にふれてもtrue
            if (binding.keys.isEmpty())
            {
                return true
            }

            // Takes keys as sorted ascending, so first and last are the ends. With keys 0 and 10
            // and snapEpsilon 0.01, value 10.005 counts as on a key but 10.01 does not, because
            // both tests are strict.
            val valueMin = binding.keys.first().toFloat()
            val valueMax = binding.keys.last().toFloat()

            // min/max境界はsnapEpsilon分広げて判定する
            return valueMin - binding.snapEpsilon < value
                    && value < valueMax + binding.snapEpsilon
        }

    /**
     * キーバインドされたパラメーター上での値に変換
     *
     * 繰り返しキーバインディングの場合、値をrangeMin..rangeMaxの範囲に正規化する
     */
    val wrappedValue: Pair<Float, Int>
        get() = ValueOnParameter.wrap(
                value, binding.rangeMin, binding.rangeMax, binding.isRepeat)

    // Methods /////////////////////////////////////////////////////////////
    /**
     * 探索タイプを指定してキーを検索
     *
     * @param type 探索タイプ(完全/小さい/最近傍)
     * @return 指定したキーがなかったらnullを返す
     */
    fun findKey(type: ParameterKeySearchType): VirtualKeyOnParameter?
    {
        return VirtualKeyOnParameter.find(this, type)
    }

    /**
     * 完全一致で探索
     * @return 完全一致のキーが無いときはnullを返す
     */
    fun findEqualKey(): VirtualKeyOnParameter?
    {
        return findKey(ParameterKeySearchType.EQUAL)
    }

    companion object
    {
        // Methods /////////////////////////////////////////////////////////////
        /**
         * 値を範囲内に収める
         *
         * @param value パラメーター上の値
         * @param rangeMin
         * @param rangeMax
         * @param isRepeat 繰り返しカーブであればtrue
         * @return 繰り返しの場合のみ、結果の2番目にリピート回数が入っている
         */
        fun wrap(
                value: Float,
                rangeMin: Float,
                rangeMax: Float,
                isRepeat: Boolean
        ): Pair<Float, Int>
        {
            // 繰り返しでなければ範囲内にClampする
            if (!isRepeat)
            {
                // Without repeat the value is clamped and the repeat count is 0: with range
                // -30..30, 45 becomes 30.
                return Pair(
                        when
                        {
                            value < rangeMin -> rangeMin
                            value > rangeMax -> rangeMax
                            else -> value
                        }, 0)
            }

            val rangeLength = rangeMax - rangeMin
            val mixedValue = (value - rangeMin) / rangeLength
            // With range -30..30, value 50 gives mixedValue 80/60, repeat 1 and wrapped -10, and
            // value -50 gives repeat -1 and wrapped 10. Value 30 gives mixedValue exactly 1, which
            // is kept as repeat 0 so rangeMax stays 30 rather than wrapping to -30.
            val repeat = if (mixedValue == 1.0f) 0 else floor(mixedValue).toInt()
            val wrappedValue = rangeMin + (mixedValue - repeat) * rangeLength
            return Pair(wrappedValue, repeat)
        }
    }
}
