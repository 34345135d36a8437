package com.telvifen.cubism.doc.webSocket

import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerData
import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerUI_Main
import com.telvifen.cubism.doc.webSocket.api.event.EventSubscriptions

/**
 * The viewer's model as sent to the external apps.
 */
object ExternalAppAnimationData {
    /**
     * The viewer [viewer] reloaded its model: the values received for it are dropped (they were
     * meant for the model before) and the subscribers of "ModelReloaded" are told.
     */
    fun send(viewer: ViewerUI_Main, viewerData: ViewerData) {
        // There is nothing to tell or clear while the server is not running.
        val server = ExternalAppConnection.currentServer() ?: return
        val uid = server.currentModelUid
        // The uid stays the same across a reload, so values sent for the old model would otherwise
        // be applied to the new one.
        server.getReceivedData().clearModel(uid)
        EventSubscriptions.broadcast("ModelReloaded", linkedMapOf("ModelUID" to uid, "Name" to viewerData.modelSource.toString()))
    }
}
