package com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlGroup

import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.AParamCtrlMarkerSource
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.type.Guid

/**
 * Markers of a track solved together: those that move a common parameter (directly or through
 * other markers of the group).
 */
class ParamCtrlGroup(markers: List<AParamCtrlMarkerSource>) {

    /**
     * A copy of the list passed in, so later changes to that list do not change the group. The
     * order is the order in which resetDependency added the markers.
     */
    val paramCtrlMarkerList: List<AParamCtrlMarkerSource> = markers.toList()

    /** The parameters the markers of the group move, each once. */
    val controlParamList: List<CParameterId>
        get() = paramCtrlMarkerList.flatMap { it.controlParamIds }.distinct()

    /** The guids of the markers of the group. */
    val paramCtrlGuidList: List<Guid>
        get() = paramCtrlMarkerList.map { it.guid }

    /** Whether the group holds the same markers as [other]. */
    fun isSameGroup(other: ParamCtrlGroup): Boolean = paramCtrlGuidList.toSet() == other.paramCtrlGuidList.toSet()
}
