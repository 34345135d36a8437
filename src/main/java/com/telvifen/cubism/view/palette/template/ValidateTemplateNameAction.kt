/*
 * Callback that reports whether the text field's current text is a valid file name, as judged by
 * TemplatePaletteView.isValidFileName.
 */
package com.telvifen.cubism.view.palette.template

import com.telvifen.ui.control.CTextField

internal class ValidateTemplateNameAction(
    private val validator: TemplatePaletteView,
    private val textField: CTextField
) : Function0<Boolean> {

    override fun invoke(): Boolean = validate()

    fun validate(): Boolean {
        return validator.isValidFileName(textField.text)
    }
}
