/*
 * An action-event handler that ignores its event and passes the held model's name, not its
 * parameter id, to copyText.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.model

import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.singleRange.ParamRangeModel
import com.telvifen.ui.event.ActionEventWrapper

internal class CopyParamNameAction(
    private val id: ParamRangeModel,
) : (ActionEventWrapper) -> Unit {
    override fun invoke(ignored: ActionEventWrapper) {
        copyText(id.name)
    }
}
