package com.telvifen.cubism.view.context.boundingBox

import com.telvifen.cubism.doc.model.deformer.ACDeformer
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformer
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionFormLookup
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2
import kotlin.math.atan2

/**
 * The bounding box of the selection of a model: around the selected points of the selected
 * objects, or around all their points when none is selected, as they are drawn on the canvas.
 */
class CBoundingBox_forModel : ACBoundingBox() {

    /** The turn of the box (radians, about the canvas origin), taken from a warp deformer by [adjustFromWarpDeformer]. */
    private var angle = 0f

    /** The context the box was last worked out from. */
    private var lastLookup: ActionFormLookup? = null

    override fun calcBoundingRect(context: ActionContext): GRectF? {
        // Other contexts give no box, and lastLookup keeps the earlier context.
        val lookup = context as? ActionFormLookup ?: return null
        // Kept so that adjustFromWarpDeformer can reach the selection without being handed a
        // context.
        lastLookup = lookup
        val model = lookup.model
        val points = ArrayList<GVector2>()
        for (controllable in lookup.selectedControllables()) {
            val selector = controllable.source.selection.pointSelector
            // A point selector with nothing selected counts as no selection, so all the object's
            // points are used.
            if (selector != null && selector.selectedCount > 0) {
                val form = controllable.calculatedForm
                // Selected points with no compatible point ref in the calculated form are left
                // out.
                selector.mapNotNullTo(points) { form.getCompatiblePointRefEx(it, model)?.getPosOnCanvas() }
            } else {
                controllable.allPointRefEx.mapTo(points) { it.getPosOnCanvas() }
            }
        }
        // The matrix is rebuilt to hold only the turn by angle; at angle 0 it is the identity.
        transformBoxToTransformed.reset()
        transformBoxToTransformed.rotate(angle)
        // Canvas points go into box space, so the rectangle is axis-aligned there and turned on
        // the canvas.
        val canvasToBox = transformBoxToTransformed.invert()
        // No points at all gives null, and the box then reports itself unavailable.
        return if (points.isEmpty()) null else GRectF.boundingRect(points.map { canvasToBox.transform(it) })
    }

    /** Works the box out again from [pack] now. */
    fun setupBoundingBox(pack: ActionFormLookup) {
        // setDirty forces the work even if the selection did not change, so a new angle takes
        // effect at once.
        setDirty()
        resetBoundingBoxIfNeed(pack)
    }

    /**
     * Turns the box to the angle of the top edge of [warp]'s grid as drawn on the canvas; false
     * when the deformer is not among the selected objects or its grid has no width.
     */
    fun adjustFromWarpDeformer(warp: CWarpDeformerSource): Boolean {
        val lookup = lastLookup ?: return false
        val deformer = lookup.selectedControllables().firstOrNull { it.source === warp } ?: return false
        val points = deformer.allPointRefEx.map { it.getPosOnCanvas() }
        // A grid of col × row cells has (col + 1) × (row + 1) points; for example, 2 × 3 cells
        // give 12. On any other count the angle is left as it was.
        if (points.size != (warp.col + 1) * (warp.row + 1)) return false
        // With the points listed row by row, index col ends the first row, so this is that row
        // from end to end.
        val edge = points[warp.col] - points[0]
        // An edge this short gives no usable direction, and the angle stays unchanged.
        if (edge.length() < 1e-6f) return false
        // Edge (1, 1) gives π/4, and edge (0, 1) gives π/2.
        angle = atan2(edge.y, edge.x)
        setupBoundingBox(lookup)
        return true
    }

    /**
     * Only the first selected deformer counts: a warp deformer selected after some other deformer
     * gives false.
     */
    companion object {
        /** The box can be fitted to a deformer: the first selected deformer is a warp deformer. */
        fun isAvailable(pack: ActionFormLookup): Boolean =
            pack.selectedControllables().firstOrNull { it is ACDeformer } is CWarpDeformer

        /** The angle button of the box is offered (the box can be fitted to a warp deformer). */
        fun canAdjustAngle(pack: ActionFormLookup): Boolean = isAvailable(pack)
    }
}
