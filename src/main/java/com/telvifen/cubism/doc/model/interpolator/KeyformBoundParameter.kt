/*
 * Pairs a grid binding with the model parameter it follows and keeps the last value read; starting
 * at positive infinity makes the first comparison report a change.
 */
package com.telvifen.cubism.doc.model.interpolator

import com.telvifen.cubism.doc.model.param.CParameter

/**
 * キーフォームのその綱で入っているパラメータ
 */
class KeyformBoundParameter(binding: KeyformBindingSource,
                      val parameter: CParameter)
{
    var binding = binding
        private set

    /**
     * 前回の値と比べるしようの値
     */
    var value = Float.POSITIVE_INFINITY
}
