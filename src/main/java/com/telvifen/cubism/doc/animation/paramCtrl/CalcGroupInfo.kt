package com.telvifen.cubism.doc.animation.paramCtrl

import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlGroup.ParamCtrlGroup
import com.telvifen.cubism.doc.animation.paramCtrl.scene.IParamCtrlTrackSourceProvider
import com.telvifen.serialize.SerializableClass
import com.telvifen.type.CTrackGuid
import com.telvifen.type.Guid

/**
 * One step of the calculation order of a scene's parameter controllers: the group of markers of a
 * track (found by the guids of its markers).
 */
@SerializableClass
class CalcGroupInfo {

    var trackGuid: CTrackGuid = CTrackGuid.none()
        private set

    /**
     * These guids identify the group. The group is found again as long as any one of them is still
     * in it, so markers may be added or removed in the meantime.
     */
    val markerGuids: ArrayList<Guid> = ArrayList()

    @Deprecated("for serialize")
    constructor()

    constructor(trackGuid: CTrackGuid, group: ParamCtrlGroup) {
        this.trackGuid = trackGuid
        markerGuids.addAll(group.paramCtrlGuidList)
    }

    /** The group of the scene of [provider] holding these markers, or null when it is gone. */
    fun getParamCtrlGroupFromScene(provider: IParamCtrlTrackSourceProvider): ParamCtrlGroup? =
        provider.getParamCtrlTrackSource(trackGuid)?.paramCtrlGrpSet?.paramCtrlGroup
            ?.firstOrNull { group -> group.paramCtrlGuidList.any { it in markerGuids } }

    /**
     * The copy gets its own list holding the same guids, so editing one list does not change the
     * other.
     */
    fun copy(): CalcGroupInfo {
        val copy = CalcGroupInfo()
        copy.trackGuid = trackGuid
        copy.markerGuids.addAll(markerGuids)
        return copy
    }

    override fun toString(): String = "CalcGroupInfo($trackGuid, ${markerGuids.size} markers)"
}
