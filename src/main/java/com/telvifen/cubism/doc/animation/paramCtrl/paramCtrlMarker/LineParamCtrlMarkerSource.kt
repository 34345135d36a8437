package com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker

import com.telvifen.core.CopyParam
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlPoint.AParamCtrlPoint
import com.telvifen.serialize.SerializableClass
import com.telvifen.type.CTrackGuid

/** A marker on a line between two points of the model: its direction is what is driven. */
@SerializableClass
class LineParamCtrlMarkerSource : AParamCtrlMarkerSource {

    @Deprecated("for serialize")
    constructor()

    /**
     * The points are kept as [start, end]. reverseDirection swaps them, which turns the driven
     * direction round.
     */
    constructor(trackGuid: CTrackGuid, start: AParamCtrlPoint, end: AParamCtrlPoint, name: String) :
        super(trackGuid, listOf(start, end), name)

    /** Turns the line round: its end point becomes its start. */
    fun reverseDirection() = points.reverse()

    override fun deepCopy(param: CopyParam): LineParamCtrlMarkerSource {
        val copy = LineParamCtrlMarkerSource()
        copy.reinit(this, param)
        return copy
    }
}
