package com.telvifen.cubism.doc.modeling.ui.template.weight

/**
 * Builds brightness rules that all share one target name.
 */
class WeightFactory(private val target: String) {
    fun createFirst(weight: Float): BrightnessRule {
        return BrightnessRule.paleThan(target, weight)
    }

    fun createSecond(weight: Float): BrightnessRule {
        return BrightnessRule.darkerThan(target, weight)
    }

    fun createThird(weight: Float): BrightnessRule {
        return BrightnessRule.sameAs(target, weight)
    }
}
