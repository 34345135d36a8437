package com.telvifen.cubism.doc.animation.movie.track

import com.telvifen.cubism.doc.animation.movie.core.FramePos
import com.telvifen.cubism.view.context.CEViewContext

/**
 * The entity of a group track: holds the entities of its child tracks, drawn in timeline order
 * (the top row in front).
 */
class CMvTrack_Group_Instance(override val source: CMvTrack_Group_Source) : ICMvTrack_Instance(source.name) {

    private val trackChildren = ArrayList<ICMvTrack_Instance>()

    init {
        rebuild()
    }

    /** The instances of the child tracks, in the order of the group. */
    fun getTrackChildren(): List<ICMvTrack_Instance> = trackChildren

    /** Makes the instances of the child tracks again (after tracks were added, removed or moved). */
    fun rebuild() {
        // Takes out only the entities this group added; other children of the entity stay.
        for (child in trackChildren) children.remove(child.transformEntity1)
        trackChildren.clear()
        for (track in source.childTracks) {
            val instance = track.createInstance()
            trackChildren.add(instance)
            children.add(instance.transformEntity1)
        }
        updateZPositions()
    }

    private fun updateZPositions() {
        // the first child is the top row and drawn in front
        val count = trackChildren.size
        // Three children get z 3, 2 and 1.
        trackChildren.forEachIndexed { i, child -> child.setZPosition(count - i) }
    }

    override fun updateTrackInstance_testImpl(canvasView: CEViewContext?, framePos: FramePos, trackRef: TrackReference) {
        super.updateTrackInstance_testImpl(canvasView, framePos, trackRef)
        // Compares the instances' sources with the group's tracks in order, so any add, remove or
        // move since the last update makes new instances.
        if (trackChildren.map { it.source } != source.childTracks) rebuild()
        for (child in trackChildren) {
            // A hidden child, or one outside its frame range, is disabled and not drawn at this
            // frame.
            child.transformEntity1.isEnabled = child.source.getVisible() && child.source.isInRange(framePos.framePos)
            // Places the child by its track's local transform at this frame before the child
            // updates its own contents.
            child.transform.setAffine(child.source.visualHandler.localToParentAffine(framePos.framePos), 0f)
            child.updateTrackInstance_testImpl(canvasView, framePos, trackRef)
        }
    }
}
