/*
 * A strategy that turns a parameter value into weighted keyforms, returning a nullable WeightSet.
 */
package com.telvifen.cubism.doc.model.interpolator.weights

import com.telvifen.cubism.doc.model.interpolator.ValueOnParameter

interface WeightCalculator {
    /**
     * パラメータ値で補間するためのキーフォームとウェイトのペアを作成します。
     */
    fun calculate(parameterValue: ValueOnParameter): WeightSet?
}
