/*
 * Checks the new-part dialog fields, writes the matching message into the label and returns
 * whether the input can be accepted. The ID is checked first through the model's handler, and only
 * when it passes is the order field parsed.
 */
package com.telvifen.cubism.view.palette.parts

import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CTextField
import app.text.Messages

class NameValidator(
    private val palette: PartsPalette,
    private val idField: CTextField,
    private val label: CLabel,
    private val orderField: CTextField
) : () -> Boolean {
    override fun invoke(): Boolean {
        val valid: Boolean
        if (!palette.model.source.getHandler().isIdValidAndUnique(idField.text, true)) {
            label.text = Messages.translate("CUB3-1281")
            valid = false
        } else {
            // The bounds are inclusive, so 0 and 1000 pass while -1 and 1001 fail. Empty or
            // non-numeric text gives null from toIntOrNull and also fails.
            val range = IntRange(0, 1000)
            val order = orderField.text.toIntOrNull()
            if (order == null || order !in range) {
                label.text = Messages.translate("CUB3-1328")
                valid = false
            } else {
                // Clearing the label on success removes any message left by an earlier failed
                // check.
                label.text = ""
                valid = true
            }
        }
        return valid
    }
}
