/*
 * Callback that, when invoked, asks AnimationTemplateManager to create a template named by the
 * text field's current text.
 */
package com.telvifen.cubism.view.palette.template

import com.telvifen.cubism.view.palette.template.animation.AnimationTemplateManager
import com.telvifen.ui.control.CTextField

internal class CreateTemplateAction(private val textField: CTextField) : Function0<Unit> {
    
    override fun invoke() {
        createTemplate()
    }

    fun createTemplate() {
        AnimationTemplateManager.createTemplate(textField.text)
    }
}
