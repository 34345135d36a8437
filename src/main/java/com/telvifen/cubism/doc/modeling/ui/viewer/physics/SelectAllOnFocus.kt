/*
 * Focus handler that selects all of the field's text when it gains focus, but only if the field is
 * non-empty.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.ui.control.CTextField
import com.telvifen.ui.event.FocusEventWrapper
import com.telvifen.ui.swingImpl.PrefSizeTextField

private class SelectAllOnFocus(private val textField: CTextField) : (FocusEventWrapper) -> Unit {
  fun handle(focusEvent: FocusEventWrapper) {
    if (textField.text.length > 0) {
      (focusEvent.event.component!! as PrefSizeTextField).selectAll()
    }
  }

  override fun invoke(focusEvent: FocusEventWrapper) {
    handle(focusEvent)
  }
}
