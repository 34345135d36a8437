/*
 * Viewer motion that applies an option pose to the renderer's current model through PoseUpdater,
 * using the viewer's zoom.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.motion

import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerData
import com.telvifen.cubism.view.pose.PoseUpdater

class OptionPoseMotion : ViewerMotion() {

    override fun apply(viewerData: ViewerData, parameters: CParameterSet) {
        // Throws if the viewer has no motion player or it isn't an OptionPoseMotion; the queue
        // passed is the player's, not necessarily this instance's.
        val motion = viewerData.motionPlayer!! as OptionPoseMotion
        PoseUpdater.applyOptionPose(
            viewerData.renderer.currentModel(),
            parameters,
            motion.queue,
            viewerData.zoom
        )
    }
}
