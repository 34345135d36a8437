/*
 * Viewer motion that writes a random pose into the parameter set through PoseUpdater, using the
 * model's current random-pose setting.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.motion

import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerData
import com.telvifen.cubism.view.pose.PoseUpdater

class RandomPoseMotion : ViewerMotion() {

    override fun apply(viewerData: ViewerData, parameters: CParameterSet) {
        // A null zoom is passed as 0.
        PoseUpdater.applyRandomPose(parameters, viewerData.zoom ?: 0f, viewerData.modelSource.randomPoseSetting.current)
    }
}
