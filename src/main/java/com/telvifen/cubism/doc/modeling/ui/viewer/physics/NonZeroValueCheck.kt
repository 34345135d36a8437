/*
 * Reports whether the slider value is nonzero. Negative values pass too; only exactly 0 gives
 * false.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.ui.control.CSlidableInt

internal class NonZeroValueCheck(private val slider: CSlidableInt) : () -> Boolean {
    override fun invoke(): Boolean = isNonZero()

    fun isNonZero(): Boolean =
        if (this.slider.value == 0) {
            false
        } else {
            true
        }
}
