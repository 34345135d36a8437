package com.telvifen.cubism.doc.modeling.ui.template.chooser

import com.telvifen.type.CIcon
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.event.ValueChangeEvent

/** 検索欄: a text field with a leading search icon that reports each change of its text. */
object SearchFieldFactory {
    fun create(icon: CIcon, listener: (ValueChangeEvent<String>) -> Unit): CTextField {
        val field = CTextField()
        field.jTextField.putClientProperty("JTextField.leadingIcon", icon.jIcon)
        field.jTextField.putClientProperty("JTextField.showClearButton", true)
        // Changes that leave the text equal to the last reported one are not passed on, and each
        // event carries the previous text and the new one.
        var last = ""
        field.setOnTextChanged {
            val text = field.text
            if (text != last) {
                val event = ValueChangeEvent(last, text)
                last = text
                listener(event)
            }
        }
        return field
    }
}
