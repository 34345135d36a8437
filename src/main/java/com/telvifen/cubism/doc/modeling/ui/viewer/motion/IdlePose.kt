package com.telvifen.cubism.doc.modeling.ui.viewer.motion

/** The standing idle pose of the viewer (its "idle" motion). */
class IdlePose : PoseMotion("idle")
