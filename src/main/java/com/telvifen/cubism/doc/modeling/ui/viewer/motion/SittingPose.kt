package com.telvifen.cubism.doc.modeling.ui.viewer.motion

/** The sitting pose of the viewer (its "sit" motion). */
class SittingPose : PoseMotion("sit")
