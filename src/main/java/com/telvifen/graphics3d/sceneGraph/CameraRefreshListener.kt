/*
 * Action-event callback that makes the camera manager update its camera, ignoring the event
 * contents.
 */
package com.telvifen.graphics3d.sceneGraph

import com.telvifen.ui.event.ActionEventWrapper

internal class CameraRefreshListener(
    private val cameraManager: GCameraManager
) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        cameraManager.updateCamera()
    }
}
