package com.telvifen.cubism.doc.modeling.ui.template.motion

/** A fresh queue of template motions ([MotionQueueManager]) under the name its factory uses. */
typealias ClippingMaskPool = MotionQueueManager
