/*
 * Checks that the name field holds at least one non-whitespace character, so empty or space-only
 * text gives false.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.ui.control.CTextField
import kotlin.jvm.functions.Function0

class NameNotBlankValidator(
    private val nameField: CTextField
) : Function0<Boolean> {
    override fun invoke(): Boolean = !nameField.text.isBlank()
}
