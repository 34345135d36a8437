/*
 * Runs on each focus event it receives and selects all text when the field holds any. The event's
 * component must be a PrefSizeTextField, or the cast throws ClassCastException.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.ui.control.CTextField
import com.telvifen.ui.event.FocusEventWrapper
import com.telvifen.ui.swingImpl.PrefSizeTextField
import kotlin.jvm.functions.Function1

class TextFieldSelectAllListener(
    private val textField: CTextField
) : Function1<FocusEventWrapper, Unit> {
    override fun invoke(wrapper: FocusEventWrapper) {
        if (textField.text.length > 0) {
            val field = wrapper.event.component as PrefSizeTextField
            field.selectAll()
        }
    }
}
