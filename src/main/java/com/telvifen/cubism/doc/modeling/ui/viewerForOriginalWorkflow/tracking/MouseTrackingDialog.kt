/*
 * Links mouse tracking to the viewer. window is the Java window behind the viewer's main panel.
 * detach removes the VIEWER_MOUSE_TRACKING_DIALOG entry from the viewer's dialogs.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.tracking

import com.telvifen.cubism.doc.modeling.ui.viewer.trackCursor.CursorWindowHost
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.OWViewer
import java.awt.Window

class MouseTrackingDialog(private val viewer : OWViewer) :
    CursorWindowHost {

    override val window : Window
    init {
        // Throws NullPointerException if the panel's component has no window yet.
        window = viewer.mainPanel.component.window!!.jWindow
    }

    override fun detach() {
        viewer.dialogs.remove(VIEWER_MOUSE_TRACKING_DIALOG)
    }

    companion object {
        const val VIEWER_MOUSE_TRACKING_DIALOG = "OW_MOUSE_TRACKING_DIALOG"
    }
}
