/*
 * Compares the position of a single-point marker with a single target point. The effector is the
 * first marker position and the target is the first target position; any further positions are
 * ignored. Both results are single positions rather than the difference of two points used by the
 * direction assessor.
 */
package com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlTargetAssessor

import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.SinglePointParamCtrlMarkerSource
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.effector.MarkerPositionProvider
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.target.MarkerTargetPositionProvider
import com.telvifen.cubism.doc.animation.paramCtrl.track.ParamCtrlTrackInstance
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.SerializableClass

@SerializableClass
class SinglePointPositionParamCtrlTargetAssessor :
        AParamCtrlTargetAssessor {
    @Suppress("unused")
    constructor()

    /**
     * The target's guid comes before its track guid, the reverse of the effector pair; this
     * matches the direction assessor.
     */
    constructor(effector: SinglePointParamCtrlMarkerSource, target: SinglePointParamCtrlMarkerSource)
            : super(effector.trackGuid, effector.guid, target.guid, target.trackGuid)

    override fun getEffectorPos(
            trackInstance: ParamCtrlTrackInstance,
            markerPositionProvider: MarkerPositionProvider,
            targetPositionProvider:MarkerTargetPositionProvider
    ): GVector2 {
        val effectorPos = markerPositionProvider.getMarkerPositions(trackInstance)
        // first() throws NoSuchElementException when the provider returns an empty list.
        return effectorPos.first()
    }

    override fun getTargetPos(
            trackInstance: ParamCtrlTrackInstance,
            markerPositionProvider: MarkerPositionProvider,
            targetPositionProvider:MarkerTargetPositionProvider
    ): GVector2 {
        val targetPos = targetPositionProvider.getTargetPositions()
        val targetSPos = targetPos.first()
        return targetSPos
    }


}
