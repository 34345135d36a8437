/*
 * Menu action that ignores its event, writes a debug log line, and saves the project through
 * saveAsModel3Json.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data

import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.util.log.AppLogger

internal class SaveModelHandler(private val project: OWData_Project) : (ActionEventWrapper) -> Unit {

    fun onEvent(event: ActionEventWrapper) {
        AppLogger.debug("save")
        project.saveAsModel3Json()
    }

    /** Menu items call the handler as their action. */
    override fun invoke(event: ActionEventWrapper) = onEvent(event)
}
