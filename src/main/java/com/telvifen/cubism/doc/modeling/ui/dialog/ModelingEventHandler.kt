/*
 * Turns an action event into a call to ModelingUiHelper.handleEvent with the stored helper,
 * ignoring the event itself.
 */
package com.telvifen.cubism.doc.modeling.ui.dialog

import com.telvifen.ui.event.ActionEventWrapper

internal class ModelingEventHandler(
    private val helper: ModelingUiHelper
) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        ModelingUiHelper.handleEvent(helper)
    }
}
