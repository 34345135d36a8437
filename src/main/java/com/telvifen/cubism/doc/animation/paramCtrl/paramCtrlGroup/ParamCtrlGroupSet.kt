package com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlGroup

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.AParamCtrlMarkerSource
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlPoint.AParamCtrlPoint
import com.telvifen.cubism.doc.animation.paramCtrl.track.IParamCtrlSupportedTrackSource
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.type.Guid
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.LambdaUndo

/**
 * The parameter controllers of a track: the points on its model, the markers on them, and the
 * groups of markers solved together ([paramCtrlGroup], rebuilt by [resetDependency]).
 */
@SerializableClass
class ParamCtrlGroupSet : ICopyable {

    private val points: ArrayList<AParamCtrlPoint> = ArrayList()

    private val markers: ArrayList<AParamCtrlMarkerSource> = ArrayList()

    /**
     * Not saved. It is given again by setup, or taken from the source in reinit when not yet set.
     */
    @DontSerialize
    @Transient
    private var owner: IParamCtrlSupportedTrackSource? = null

    /**
     * Not saved. It is worked out from the markers on the first read, as dirty starts true.
     */
    @DontSerialize
    @Transient
    private var groups: List<ParamCtrlGroup> = emptyList()

    /**
     * Starts true so that the first read of paramCtrlGroup builds the groups.
     */
    @DontSerialize
    @Transient
    private var dirty: Boolean = true

    @Deprecated("for serialize")
    constructor()

    constructor(owner: IParamCtrlSupportedTrackSource) {
        this.owner = owner
    }

    /**
     * The owner is set, and the groups are marked to be rebuilt for it.
     */
    fun setup(owner: IParamCtrlSupportedTrackSource) {
        this.owner = owner
        setDirty()
    }

    /** The markers of the track. */
    val paramCtrlMarkerList: List<AParamCtrlMarkerSource>
        get() = markers

    /** The groups of markers solved together. */
    val paramCtrlGroup: List<ParamCtrlGroup>
        get() {
            // Edits only mark the set dirty, so several edits in a row cost one rebuild, done here
            // on the next read.
            if (dirty) resetDependency()
            return groups
        }

    /** The group that holds the marker [guid], or null. */
    fun findParamCtrlGroup(guid: Guid): ParamCtrlGroup? = paramCtrlGroup.firstOrNull { group -> group.paramCtrlMarkerList.any { it.guid == guid } }

    /** Whether there is anything to save (a track without markers saves nothing). */
    val isSerializeDataExists: Boolean
        get() = markers.isNotEmpty() || points.isNotEmpty()

    /** Marks the groups to be worked out again. */
    fun setDirty() {
        dirty = true
    }

    fun getParamCtrlPoint(guid: Guid): AParamCtrlPoint? = points.firstOrNull { it.guid == guid }

    fun getParamCtrlMarker(guid: Guid): AParamCtrlMarkerSource? = markers.firstOrNull { it.guid == guid }

    /**
     * Works the groups out again: markers that move a common parameter are in one group.
     *
     * @return whether the groups changed
     */
    fun resetDependency(): Boolean {
        // Each group grows from the first remaining marker until no remaining marker shares a
        // parameter with it. For example, with A{p1}, B{p2} and C{p1,p2}, A takes C through p1,
        // then B through p2, giving one group. A marker with no parameters forms a group of its
        // own.
        val remaining = markers.toMutableList()
        val result = ArrayList<ParamCtrlGroup>()
        while (remaining.isNotEmpty()) {
            val group = mutableListOf(remaining.removeAt(0))
            var grown = true
            while (grown) {
                val params = group.flatMap { it.controlParamIds }.toSet()
                val joined = remaining.filter { m -> m.controlParamIds.any { it in params } }
                grown = joined.isNotEmpty()
                group.addAll(joined)
                remaining.removeAll(joined)
            }
            result.add(ParamCtrlGroup(group))
        }
        // Groups are compared position by position, so the same groups in another order count as a
        // change.
        val changed = result.size != groups.size || result.zip(groups).any { (a, b) -> !a.isSameGroup(b) }
        groups = result
        dirty = false
        return changed
    }

    // EDITS (each made at once; the undo takes it back) ///////////////

    fun addParamCtrlPoint(point: AParamCtrlPoint): ACUndoable {
        // Adding a point that is already there leaves one entry.
        if (!points.contains(point)) points.add(point)
        return LambdaUndo("Add ParamCtrl Point", point, { points.remove(it) }, { if (!points.contains(it)) points.add(it) })
    }

    fun removeParamCtrlPoint(point: AParamCtrlPoint): ACUndoable {
        val index = points.indexOf(point)
        points.remove(point)
        // Undo puts the point back at its old index, clamped to the current size if the list has
        // shrunk since. A point that was not in the list is not put back.
        return LambdaUndo("Remove ParamCtrl Point", point, { if (index >= 0) points.add(index.coerceAtMost(points.size), it) }, { points.remove(it) })
    }

    fun addParamCtrlMarker(marker: AParamCtrlMarkerSource): ACUndoable {
        if (!markers.contains(marker)) markers.add(marker)
        setDirty()
        return LambdaUndo("Add ParamCtrl Marker", marker, {
            markers.remove(it)
            setDirty()
        }, {
            if (!markers.contains(it)) markers.add(it)
            setDirty()
        })
    }

    fun removeParamCtrlMarker(marker: AParamCtrlMarkerSource): ACUndoable {
        val index = markers.indexOf(marker)
        markers.remove(marker)
        // Every change to markers, including in undo and redo, marks the groups dirty, since
        // grouping depends only on markers' parameters. Point edits leave the groups as they are.
        setDirty()
        return LambdaUndo("Remove ParamCtrl Marker", marker, {
            if (index >= 0) markers.add(index.coerceAtMost(markers.size), it)
            setDirty()
        }, {
            markers.remove(it)
            setDirty()
        })
    }

    /** Puts the points and markers of [other] in place of these (loading). */
    fun replaceWith(other: ParamCtrlGroupSet) {
        // The objects of [other] are taken as they are, so both sets then hold the same points and
        // markers.
        points.clear()
        points.addAll(other.points)
        markers.clear()
        markers.addAll(other.markers)
        setDirty()
    }

    override fun deepCopy(param: CopyParam): ParamCtrlGroupSet {
        val copy = ParamCtrlGroupSet()
        copy.reinit(this, param)
        return copy
    }

    /** Copies the points and markers; the copied markers are put on the copied points. */
    override fun reinit(source: ICopyable, param: CopyParam) {
        // Only another set can be copied in; any other source throws.
        if (source !is ParamCtrlGroupSet) throw IllegalStateException("reinit type mismatch : $source")
        // Each point is copied once and keyed by its original, so markers that share a point still
        // share its copy.
        val pointMap = source.points.associateWith { it.deepCopy(param) as AParamCtrlPoint }
        points.clear()
        points.addAll(source.points.map { pointMap.getValue(it) })
        markers.clear()
        for (marker in source.markers) {
            val copy = marker.deepCopy(param) as AParamCtrlMarkerSource
            // Marker reinit keeps the original points. They are swapped here for the copies, so
            // the copy refers to none of the source's points.
            copy.remapPoints(pointMap)
            markers.add(copy)
        }
        // An owner that is already set is kept. A fresh copy takes the source's owner.
        owner = owner ?: source.owner
        setDirty()
    }
}
