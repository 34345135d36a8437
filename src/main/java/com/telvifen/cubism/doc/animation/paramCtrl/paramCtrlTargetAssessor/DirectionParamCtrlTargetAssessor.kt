/*
 * Compares the direction of a line marker with the direction of a target line. The effector vector
 * is the marker's end point minus its start point. The target vector is the target line's
 * normalized direction stretched to that same marker length, so both vectors are equally long and
 * differ in angle. Both methods read indices 0 and 1 of the position lists, so each provider must
 * return at least two points.
 */
package com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlTargetAssessor

import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.LineParamCtrlMarkerSource
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.effector.MarkerPositionProvider
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.target.MarkerTargetPositionProvider
import com.telvifen.cubism.doc.animation.paramCtrl.track.ParamCtrlTrackInstance
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.SerializableClass

@SerializableClass
class DirectionParamCtrlTargetAssessor : AParamCtrlTargetAssessor {
    @Suppress("unused")
    constructor()

    /**
     * The super call takes the effector's track guid and then its guid, but the target's guid and
     * then its track guid; keep this order when editing.
     */
    constructor(effector: LineParamCtrlMarkerSource, target: LineParamCtrlMarkerSource)
            : super(effector.trackGuid, effector.guid, target.guid, target.trackGuid)

    override fun getEffectorPos(
            trackInstance: ParamCtrlTrackInstance,
            markerPositionProvider: MarkerPositionProvider,
            targetPositionProvider:MarkerTargetPositionProvider
    ): GVector2 {
        val effectorPos = markerPositionProvider.getMarkerPositions(trackInstance)
        val effectorSPos = effectorPos[0]
        val effectorEPos = effectorPos[1]
        // For example, a start of (1,1) and an end of (4,5) give the offset (3,4), which has
        // length 5.
        return effectorEPos - effectorSPos
    }

    override fun getTargetPos(
            trackInstance: ParamCtrlTrackInstance,
            markerPositionProvider: MarkerPositionProvider,
            targetPositionProvider:MarkerTargetPositionProvider
    ): GVector2 {
        val targetPos = targetPositionProvider.getTargetPositions()
        val targetSPos = targetPos[0]
        val targetEPos = targetPos[1]
        val targetDirection = (targetEPos - targetSPos).normalize()
        // 目標線の方向ベクトルを、マーカーの大きさの距離だけ伸ばしたベクトルを目標ポジションと見なす
        val effectorPos = markerPositionProvider.getMarkerPositions(trackInstance)
        val effectorSPos = effectorPos[0]
        val effectorEPos = effectorPos[1]
        val effectorDist = effectorEPos - effectorSPos
        // For example, a target running from (0,0) to (0,2) normalizes to (0,1); with a marker
        // length of 5 the result is (0,5).
        return targetDirection * effectorDist.length()
    }
}
