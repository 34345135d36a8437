/*
 * Menu action that ignores its event and calls update on the project's owProject. It implements
 * the function type, so it can be given directly as an action.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data

import com.telvifen.ui.event.ActionEventWrapper

internal class OwProjectUpdateHandler(private val project: OWData_Project) : (ActionEventWrapper) -> Unit {

    fun onEvent(event: ActionEventWrapper) {
        project.owProject.update()
    }

    /** Menu items call the handler as their action. */
    override fun invoke(event: ActionEventWrapper) = onEvent(event)
}
