package com.telvifen.cubism.doc.modeling.ui.viewer.motion

/** The lying pose of the viewer (its "lying" motion). */
class LyingPose : PoseMotion("lying")
