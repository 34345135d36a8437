/*
 * A marker built on one point of the model; that point is the first entry of the base class's
 * point list, and copies are filled in by the base reinit.
 */
package com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker

import com.telvifen.core.CopyParam
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlPoint.AParamCtrlPoint
import com.telvifen.serialize.SerializableClass
import com.telvifen.type.CTrackGuid

/** A marker on one point of the model. */
@SerializableClass
class SinglePointParamCtrlMarkerSource : AParamCtrlMarkerSource {

    @Deprecated("for serialize")
    constructor()

    constructor(trackGuid: CTrackGuid, point: AParamCtrlPoint, name: String) : super(trackGuid, listOf(point), name)

    /**
     * Throws NoSuchElementException while the point list is empty, as it is after the no-argument
     * constructor until loading or reinit fills it.
     */
    val point: AParamCtrlPoint
        get() = points.first()

    override fun deepCopy(param: CopyParam): SinglePointParamCtrlMarkerSource {
        val copy = SinglePointParamCtrlMarkerSource()
        // Keeps the source's guid unless param is a duplicate, and shares the source's point
        // objects instead of copying them.
        copy.reinit(this, param)
        return copy
    }
}
