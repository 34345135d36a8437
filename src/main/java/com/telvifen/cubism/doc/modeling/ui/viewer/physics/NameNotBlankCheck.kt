/*
 * Reports whether the text field holds any non-whitespace character; empty or all-whitespace text
 * gives false.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.ui.control.CTextField

internal class NameNotBlankCheck(private val field: CTextField) : () -> Boolean {
    override fun invoke(): Boolean = hasNonBlankName()

    fun hasNonBlankName(): Boolean = !this.field.text.isBlank()
}
