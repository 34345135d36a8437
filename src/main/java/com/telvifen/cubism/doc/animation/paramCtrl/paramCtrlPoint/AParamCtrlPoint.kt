package com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlPoint

import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.paramCtrl.track.IParamCtrlSupportedTrackSource
import com.telvifen.cubism.doc.animation.paramCtrl.track.ParamCtrlTrackInstance
import com.telvifen.cubism.doc.model.id.CParameterControllableId
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.SerializableClass

/**
 * A point a parameter controller marker is attached to, which follows the object it lies on as
 * the model moves.
 */
@SerializableClass
abstract class AParamCtrlPoint : ICopyable {

    /**
     * Each new point gets a fresh guid. Copies keep it unless they are made as duplicates.
     */
    var guid: ParamCtrlPointGuid = ParamCtrlPointGuid()
        protected set

    /** The object the point lies on; null when it lies on none. */
    abstract val ownerObjectId: CParameterControllableId?

    /** Where the point lies now on the track (track coordinates), with the model as [trackInstance] shows it. */
    abstract fun getReferenceLocalPos(trackInstance: ParamCtrlTrackInstance): GVector2

    /** The name shown for the point: that of the object it lies on. */
    abstract fun getPointName(track: IParamCtrlSupportedTrackSource): String
}
