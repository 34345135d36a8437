/*
 * Forwards any action event, which it ignores, to the expression widget as a request to open the
 * popup for its key and title in ADD mode.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting.expr

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.blend.PopupMode
import com.telvifen.ui.event.ActionEventWrapper

class PopupAddHandler(private val expression: OWWidgetExpression,
    private val popupKey: String,
    private val popupTitle: String) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        expression.popupAction(popupKey, popupTitle, PopupMode.ADD)
    }
}
