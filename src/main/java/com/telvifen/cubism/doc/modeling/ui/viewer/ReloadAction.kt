/*
 * Reloads the viewer, and only then sends its viewer data through ExternalAppAnimationData, so the
 * send follows the reload.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer

import com.telvifen.cubism.doc.webSocket.ExternalAppAnimationData
import com.telvifen.ui.event.ActionEventWrapper

internal class ReloadAction(private val viewerMain: ViewerUI_Main) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        viewerMain.reload()
        ExternalAppAnimationData.send(viewerMain, viewerMain.viewerData)
    }
}
