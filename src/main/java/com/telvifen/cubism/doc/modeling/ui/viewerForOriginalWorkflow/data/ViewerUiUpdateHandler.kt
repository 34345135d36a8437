/*
 * Menu action that ignores its event and calls refresh on the project's viewerUiModel, unlike the
 * reset handler.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data

import com.telvifen.ui.event.ActionEventWrapper

internal class ViewerUiUpdateHandler(private val project: OWData_Project) : (ActionEventWrapper) -> Unit {

    fun onEvent(event: ActionEventWrapper) {
        project.viewerUiModel.refresh()
    }

    /** Menu items call the handler as their action. */
    override fun invoke(event: ActionEventWrapper) = onEvent(event)
}
