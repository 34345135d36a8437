/*
 * Computes linear-interpolation weights for a parameter value from the keys that bracket it. It
 * finds the key at or below the value and adds the next key when the value lies at least
 * interpolationEpsilon above it. It then turns the one or two keys into a WeightSet whose weights
 * sum to 1.
 */
package com.telvifen.cubism.doc.model.interpolator.weights

import com.telvifen.cubism.doc.model.interpolator.ParameterKeySearchType
import com.telvifen.cubism.doc.model.interpolator.ValueOnParameter
import com.telvifen.cubism.doc.model.interpolator.VirtualKeyOnParameter
import com.telvifen.util.addIfNotNull

class BracketWeightCalculator : WeightCalculatorBase() {
    /**
     * パラメータに割り当てられたキーフォームの範囲内にあるキーフォームの値を補間するキーフォームとウェイトを計算します。
     */

    override fun calculate(parameterValue: ValueOnParameter):WeightSet? {
        val keysToInterpolate = ArrayList<VirtualKeyOnParameter>()

        // 補間対象のkeyを線形補間の評価範囲に基づいてキーを取得し、線形補間に使用するかを決定します。
        val mainKey =
            parameterValue.findKey(ParameterKeySearchType.LESS_OR_EQUAL)

        // When no key lies at or below the value, the nearest key is used alone with weight 1, so
        // there is no extrapolation.
        if(mainKey == null) {
            // バインドパラメータに存在しない場合は一番近い値を使用します。
            keysToInterpolate.addIfNotNull(parameterValue.findKey(ParameterKeySearchType.NEAREST))
        }
        else {
            keysToInterpolate.add(mainKey)

            // A value within epsilon of the key counts as sitting on it, so only that key is used,
            // with weight 1.
            if(mainKey.keyValue + parameterValue.binding.interpolationEpsilon <= parameterValue.value) {
                // At the last key there is no neighbor, so the main key alone gets weight 1.
                val neighbor =  mainKey.getNeighbor(+1)
                keysToInterpolate.addIfNotNull(neighbor)
            }
        }

        when {
            keysToInterpolate.size == 2 ->  {
                // For example, keys at 0 and 10 with value 3 give factor = 3/10 = 0.3, so the
                // weights are 0.7 and 0.3.
                val factor = (parameterValue.value - keysToInterpolate[0].keyValue) / (keysToInterpolate[1].keyValue - keysToInterpolate[0].keyValue)
                return WeightSet(
                    KeyWeight(keysToInterpolate[0].keyOnParameter, 1.0f - factor),
                    KeyWeight(keysToInterpolate[1].keyOnParameter, factor)
                )
            }
            keysToInterpolate.size == 1 -> return WeightSet(
                KeyWeight(keysToInterpolate[0].keyOnParameter,1.0f)
            )
        }
        // Reached only when neither search found any key.
        return null
    }
}
