/*
 * A focus listener that passes its text field to ParamPaneBuilder.selectAllText on every focus
 * event. It ignores the event itself.
 */
package com.telvifen.cubism.view.palette.parameter

import com.telvifen.ui.control.CTextField
import com.telvifen.ui.event.FocusEventWrapper

class ParamPaneFieldSelectAll(private val field: CTextField) : Function1<FocusEventWrapper, Unit> {
    override fun invoke(p1: FocusEventWrapper) {
        ParamPaneBuilder.selectAllText(this.field)
    }
}
