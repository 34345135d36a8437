/*
 * Action listener that calls the viewer's refresh on every event and does not read the event.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer

import com.telvifen.ui.event.ActionEventWrapper

internal class RefreshAction(private val viewerMain: ViewerUI_Main) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        viewerMain.refresh()
    }
}
