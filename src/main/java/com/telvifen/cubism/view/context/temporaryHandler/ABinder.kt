package com.telvifen.cubism.view.context.temporaryHandler

import com.telvifen.cubism.view.context.actionManager.ActionFormLookup
import com.telvifen.doc.selection.IPointRefEx
import com.telvifen.graphics3d.type.GVector2

/**
 * Binds the selected points to the handles of a temporary handler: [bind] records where the
 * points are and lays the handles around them, and after the handles moved [apply] puts every
 * point where the handles now carry it.
 */
abstract class ABinder {
    /**
     * Parallel lists: index i of points matches index i of originals, and mapPosition gets that
     * same index.
     */
    private val points = ArrayList<IPointRefEx>()
    private val originals = ArrayList<GVector2>()

    /** Canvas positions of the bound points when they were bound. */
    val boundPositions: List<GVector2> get() = originals

    /**
     * Binds the selected points of the selected objects of [context] (all their points when none
     * is selected).
     */
    fun bind(context: ActionFormLookup) {
        // Both lists are emptied first so a second bind replaces the binding instead of appending
        // to it.
        points.clear()
        originals.clear()
        val model = context.model
        for (controllable in context.selectedControllables()) {
            val selector = controllable.source.selection.pointSelector
            // Only the selected points when the selector has any; otherwise every point of the
            // object. Refs the calculated form cannot match are dropped and never move.
            val refs = if (selector != null && selector.selectedCount > 0) {
                val form = controllable.calculatedForm
                selector.mapNotNull { form.getCompatiblePointRefEx(it, model) }
            } else {
                controllable.allPointRefEx
            }
            for (ref in refs) {
                points += ref
                originals += GVector2(ref.getPosOnCanvas())
            }
        }
        // Called once with the points of every selected object together, so the handles enclose
        // all of them.
        onBind(originals)
    }

    /** Moves every bound point to where the handles carry it now. */
    fun apply() {
        // Maps from the bound originals, not the current positions, so calling apply on every drag
        // step never accumulates.
        for (i in points.indices) points[i].moveToOnCanvas(mapPosition(i, originals[i]))
    }

    /** Takes the handle at [position] (within [radius]) for the drag that follows; false when none is there. */
    abstract fun grab(position: GVector2, radius: Float, context: ActionFormLookup): Boolean

    /** Moves the grabbed handle to [position]. */
    abstract fun drag(position: GVector2, context: ActionFormLookup)

    /** Lays the outline of the handles over the quad [p0]..[p3] (top left, top right, bottom right, bottom left). */
    abstract fun adjust(p0: GVector2, p1: GVector2, p2: GVector2, p3: GVector2)

    /** Lays the handles around the [positions] of the bound points. */
    protected abstract fun onBind(positions: List<GVector2>)

    /** Where the handles carry the bound point [index], which was at [original]. */
    protected abstract fun mapPosition(index: Int, original: GVector2): GVector2
}
