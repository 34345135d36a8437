/*
 * Action listener that opens a ViewerDialog for the renderer's model source each time it fires.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer

import com.telvifen.ui.event.ActionEventWrapper

internal class ShowSourceInfoAction(private val viewerMain: ViewerUI_Main) :
    (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        ViewerDialog(
            viewerMain, viewerMain.viewerData.renderer.modelSource
        ).show()
    }
}
