/*
 * Viewer motion that offsets the parameter set by a random pose through PoseUpdater, using the
 * viewer's parameter views and the model's current random-pose setting.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.motion

import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerData
import com.telvifen.cubism.view.pose.PoseUpdater

class RandomPoseOffsetMotion : ViewerMotion() {

    override fun apply(viewerData: ViewerData, parameters: CParameterSet) {
        // A null zoom is passed as 0.
        PoseUpdater.applyRandomPoseOffset(
            parameters,
            viewerData.zoom ?: 0f,
            viewerData.parameterViews,
            viewerData.modelSource.randomPoseSetting.current
        )
    }
}
