package com.telvifen.cubism.doc.animation.paramCtrl

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlGroup.ParamCtrlGroup
import com.telvifen.cubism.doc.animation.paramCtrl.scene.IParamCtrlTrackSourceProvider
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.type.CTrackGuid
import com.telvifen.undo.ACUndoable

/**
 * The order in which the parameter controller groups of a scene are solved: a group whose markers
 * follow markers of other tracks comes after the groups of those tracks.
 */
@SerializableClass
class ParamCtrlCalculationOrderSet : ICopyable {

    val calcGroupInfoList: ArrayList<CalcGroupInfo> = ArrayList()

    @DontSerialize
    @Transient
    private var provider: IParamCtrlTrackSourceProvider? = null

    /** Works the order out again from the groups of every track of [provider]. */
    fun refresh(provider: IParamCtrlTrackSourceProvider) {
        // The provider is kept so that the undo steps can work the order out again.
        this.provider = provider
        class Entry(val trackGuid: CTrackGuid, val group: ParamCtrlGroup, val dependsOn: Set<CTrackGuid>)
        val entries = ArrayList<Entry>()
        for (track in provider.allParamCtrlTrackSource) {
            /**
             * Tracks without a guid cannot be referred to and are left out.
             */
            val trackGuid = (track as? ICMvTrack_Source)?.guid ?: continue
            for (group in track.paramCtrlGrpSet.paramCtrlGroup) {
                // Only links to other tracks count. Groups of the same track keep their relative
                // order.
                val dependsOn = group.paramCtrlMarkerList.mapNotNull { it.paramCtrlTargetAssessor?.targetTrackGuid }
                    .filter { it != trackGuid }.toSet()
                entries.add(Entry(trackGuid, group, dependsOn))
            }
        }
        // the groups keep the order they had (as the calculation order settings left it), new ones last
        val previous = calcGroupInfoList.toList()
        // sortBy is stable, so new groups (Int.MAX_VALUE) keep the order in which they were found.
        entries.sortBy { e ->
            previous.indexOfFirst { it.trackGuid == e.trackGuid && it.markerGuids.any { g -> g in e.group.paramCtrlGuidList } }
                .let { if (it < 0) Int.MAX_VALUE else it }
        }
        val ordered = ArrayList<CalcGroupInfo>()
        val remaining = entries.toMutableList()
        while (remaining.isNotEmpty()) {
            // A group is ready when no remaining group is on a track it depends on. Example: if A
            // follows B and B follows nothing, B is taken in the first round and A in the second.
            val ready = remaining.filter { e -> e.dependsOn.none { dep -> remaining.any { it.trackGuid == dep } } }
            // a loop between tracks is broken by taking the rest in track order
            val next = ready.ifEmpty { remaining.toList() }
            for (entry in next) ordered.add(CalcGroupInfo(entry.trackGuid, entry.group))
            remaining.removeAll(next)
        }
        // The list is replaced entirely, with marker guids taken from the current groups.
        calcGroupInfoList.clear()
        calcGroupInfoList.addAll(ordered)
    }

    /**
     * An undo step that works the order out again whenever it is undone or redone, so the order
     * follows the tracks and markers an undo brings back.
     */
    val calculationUndo: ACUndoable
        get() = RecalculationUndo(this)

    private class RecalculationUndo(private val set: ParamCtrlCalculationOrderSet) : ACUndoable("ParamCtrl Calculation Order") {
        override val canUndo: Boolean
            get() = true
        override val canRedo: Boolean
            get() = true

        override fun undo() {
            fireWillExecuteUndoRedoEvent(true)
            // Without an earlier refresh there is no provider, and undo leaves the order as it is.
            set.provider?.let { set.refresh(it) }
            fireUndoRedoEvent(true)
        }

        override fun redo() {
            fireWillExecuteUndoRedoEvent(false)
            set.provider?.let { set.refresh(it) }
            fireUndoRedoEvent(false)
        }
    }

    override fun deepCopy(param: CopyParam): ParamCtrlCalculationOrderSet {
        val copy = ParamCtrlCalculationOrderSet()
        copy.reinit(this, param)
        return copy
    }

    /**
     * The provider is not copied, so the copy's undo steps change nothing until refresh is called
     * on it.
     */
    override fun reinit(source: ICopyable, param: CopyParam) {
        if (source !is ParamCtrlCalculationOrderSet) throw IllegalStateException("reinit type mismatch : $source")
        calcGroupInfoList.clear()
        calcGroupInfoList.addAll(source.calcGroupInfoList.map { it.copy() })
    }
}
