package com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlTargetAssessor

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.effector.MarkerPositionProvider
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.target.MarkerTargetPositionProvider
import com.telvifen.cubism.doc.animation.paramCtrl.track.ParamCtrlTrackInstance
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.SerializableClass
import com.telvifen.type.CTrackGuid
import com.telvifen.type.ParamCtrlMarkerGuid

/**
 * Links an effector marker to a target marker (possibly on another track): the parameters of the
 * effector are solved so that what [getEffectorPos] gives comes to what [getTargetPos] gives.
 */
@SerializableClass
abstract class AParamCtrlTargetAssessor : ICopyable {

    /**
     * All four guids stay at none or fresh values until the full constructor or reinit sets them.
     * The setters are protected, so only subclasses can change the link.
     */
    var effectorTrackGuid: CTrackGuid = CTrackGuid.none()
        protected set

    var effectorParamCtrlMarkerGuid: ParamCtrlMarkerGuid = ParamCtrlMarkerGuid()
        protected set

    var targetParamCtrlMarkerGuid: ParamCtrlMarkerGuid = ParamCtrlMarkerGuid()
        protected set

    var targetTrackGuid: CTrackGuid = CTrackGuid.none()
        protected set

    constructor()

    /**
     * Order: effector track, effector marker, target marker, target track. Both markers share one
     * guid type, so swapped marker arguments still compile.
     */
    constructor(effectorTrackGuid: CTrackGuid, effectorGuid: ParamCtrlMarkerGuid, targetGuid: ParamCtrlMarkerGuid, targetTrackGuid: CTrackGuid) {
        this.effectorTrackGuid = effectorTrackGuid
        this.effectorParamCtrlMarkerGuid = effectorGuid
        this.targetParamCtrlMarkerGuid = targetGuid
        this.targetTrackGuid = targetTrackGuid
    }

    /** What of the effector is compared, in the effector's track coordinates. */
    abstract fun getEffectorPos(
        trackInstance: ParamCtrlTrackInstance,
        markerPositionProvider: MarkerPositionProvider,
        targetPositionProvider: MarkerTargetPositionProvider
    ): GVector2

    /** What the effector is driven towards, in the effector's track coordinates. */
    abstract fun getTargetPos(
        trackInstance: ParamCtrlTrackInstance,
        markerPositionProvider: MarkerPositionProvider,
        targetPositionProvider: MarkerTargetPositionProvider
    ): GVector2

    override fun reinit(source: ICopyable, param: CopyParam) {
        // Copying from any other type throws instead of leaving this assessor half filled. A
        // subclass with fields of its own has to copy them in its own reinit.
        if (source !is AParamCtrlTargetAssessor) throw IllegalStateException("reinit type mismatch : $source")
        // The guid objects are taken from the source as they are, not duplicated.
        effectorTrackGuid = source.effectorTrackGuid
        effectorParamCtrlMarkerGuid = source.effectorParamCtrlMarkerGuid
        targetParamCtrlMarkerGuid = source.targetParamCtrlMarkerGuid
        targetTrackGuid = source.targetTrackGuid
    }
}
