package com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.target

import com.telvifen.graphics3d.type.GVector2

/** Gives the positions of a target marker's points, in the effector's track coordinates. */
interface MarkerTargetPositionProvider {
    fun getTargetPositions(): List<GVector2>
}
