/*
 * Menu action that ignores its event and calls reset on the project's viewerUiModel, so it can be
 * handed straight to a menu item.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data

import com.telvifen.ui.event.ActionEventWrapper

internal class ViewerUiResetHandler(private val project: OWData_Project) : (ActionEventWrapper) -> Unit {

    fun onEvent(event: ActionEventWrapper) {
        project.viewerUiModel.reset()
    }

    /** Menu items call the handler as their action. */
    override fun invoke(event: ActionEventWrapper) = onEvent(event)
}
