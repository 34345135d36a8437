package com.telvifen.cubism.doc.animation.formAnimation

/** A frame of a scene, counted from 0: form animation keys are placed at frames. */
typealias FramePos = Int
