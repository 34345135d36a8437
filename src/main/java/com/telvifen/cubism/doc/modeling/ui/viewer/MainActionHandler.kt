/*
 * Action listener that runs the viewer's main action for every event and does not read the event.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer

import com.telvifen.ui.event.ActionEventWrapper

internal class MainActionHandler(private val viewerMain: ViewerUI_Main) :
    (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        viewerMain.runMainAction()
    }
}
