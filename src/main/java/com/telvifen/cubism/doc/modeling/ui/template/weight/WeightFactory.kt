/*
 * Fixes one target name and forwards each weight to the matching BrightnessRule factory together
 * with that target.
 */
package com.telvifen.cubism.doc.modeling.ui.template.weight

class WeightFactory(private val target: String) {
    fun paleThan(weight: Float): BrightnessRule {
        return BrightnessRule.paleThan(target, weight)
    }

    fun darkerThan(weight: Float): BrightnessRule {
        return BrightnessRule.darkerThan(target, weight)
    }

    fun sameAs(weight: Float): BrightnessRule {
        return BrightnessRule.sameAs(target, weight)
    }
}
