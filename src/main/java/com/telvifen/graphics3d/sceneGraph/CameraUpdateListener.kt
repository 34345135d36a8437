/*
 * Action-event callback that ignores the event and simply asks the camera manager to update.
 */
package com.telvifen.graphics3d.sceneGraph

import com.telvifen.ui.event.ActionEventWrapper

internal class CameraUpdateListener(
    private val cameraManager: GCameraManager
) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        cameraManager.updateCamera()
    }
}
