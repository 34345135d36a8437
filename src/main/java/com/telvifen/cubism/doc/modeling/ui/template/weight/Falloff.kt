/*
 * Base for rules that score a region against a search context. It also provides a shared falloff
 * helper that turns the distance from a reference value into a weight between 0 and 1.
 */
package com.telvifen.cubism.doc.modeling.ui.template.weight

import com.telvifen.cubism.doc.modeling.ui.template.face.PairSearch
import com.telvifen.cubism.doc.modeling.ui.template.face.PartGroup
import com.telvifen.cubism.doc.modeling.ui.template.face.SearchNode
import com.telvifen.cubism.doc.modeling.ui.template.region.Region
import com.telvifen.util.MathUtil

/**
 * 減衰(Falloff)
 */
abstract class Falloff {
    /**
     * 対象リージョンの重みを計算する
     * @return 重み
     */
    abstract fun evaluate(
        pairSearch: PairSearch,
        targets: SearchNode,
        target: PartGroup,
        region: Region
    ): Float

    override fun toString(): String {
        return javaClass.simpleName
    }

    companion object {

        private val enabled = true

        /**
         * 基準点との差によって衰退する重みを計算する
         * @param l 基準
         * @param val 衰退させたい値
         * @param r 減衰の基準。0を指定すると一致した場合のみ重みが生成される。
         * @return 減衰後の重み
         */
        fun falloff(l: Float, `val`: Float, r: Float): Float {
            // With r zero the weight is binary: 1 when val lies within the MathUtil epsilon of l,
            // otherwise 0.
            if (r == 0f) {
                val epsilon = MathUtil.instance.epsilon
                return if (l - epsilon <= `val` && `val` <= l + epsilon) 1f else 0f
            }
            // A linear ramp clamped to [0, 1]: weight is full while |l - val| ≤ r / 2 and zero
            // from r on. With l 0.5 and r 0.4, val 0.7 gives 1, val 0.8 gives 0.5 and val 0.9
            // gives 0.
            var v = -2 * Math.abs(l - `val`) / r + 2
            if (v < 0) {
                v = 0f
            } else if (v > 1) {
                v = 1f
            }
            return v
        }
    }


}
