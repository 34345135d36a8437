package com.telvifen.cubism.doc.modeling.ui.template.weight

/**
 * Builds brightness rules that all share one target name.
 */
class WeightFactory(private val target: String) {
    fun createFirst(weight: Float): BrightnessRule {
        return BrightnessRule.first(target, weight)
    }

    fun createSecond(weight: Float): BrightnessRule {
        return BrightnessRule.second(target, weight)
    }

    fun createThird(weight: Float): BrightnessRule {
        return BrightnessRule.third(target, weight)
    }
}
