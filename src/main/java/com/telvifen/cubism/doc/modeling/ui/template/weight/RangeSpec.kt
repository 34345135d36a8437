/*
 * Describes an optional min/max range attached to a named target.
 */
package com.telvifen.cubism.doc.modeling.ui.template.weight

class RangeSpec(val target: String) {

    var enabled: Boolean = false
        private set
    val isEnabled: Boolean
        get() = enabled
    var min: Float = 0.toFloat()
        private set
    var max: Float = 0.toFloat()
        private set

    @JvmOverloads
    fun withRange(min: Float, max: Float = -1f): RangeSpec {
        val spec = RangeSpec(target)
        spec.enabled = true
        spec.min = min
        spec.max = max
        return spec
    }

}
