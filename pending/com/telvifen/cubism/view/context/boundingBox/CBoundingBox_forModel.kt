package com.telvifen.cubism.view.context.boundingBox

import com.telvifen.cubism.doc.model.deformer.ACDeformer
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformer
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionFormLookup
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2

/**
 * The bounding box of the selection of a model: around the selected points of the selected
 * objects, or around all their points when none is selected, as they are drawn on the canvas.
 */
class CBoundingBox_forModel : ACBoundingBox() {

    override fun calcBoundingRect(context: ActionContext): GRectF? {
        val lookup = context as? ActionFormLookup ?: return null
        val model = lookup.model
        val points = ArrayList<GVector2>()
        for (controllable in lookup.selectedControllables()) {
            val selector = controllable.source.selection.pointSelector
            if (selector != null && selector.selectedCount > 0) {
                val form = controllable.calculatedForm
                selector.mapNotNullTo(points) { form.getCompatiblePointRefEx(it, model)?.getPosOnCanvas() }
            } else {
                controllable.allPointRefEx.mapTo(points) { it.getPosOnCanvas() }
            }
        }
        return if (points.isEmpty()) null else GRectF.boundingRect(points)
    }

    companion object {
        /** The box can be fitted to a deformer: the first selected deformer is a warp deformer. */
        fun isAvailable(pack: ActionFormLookup): Boolean =
            pack.selectedControllables().firstOrNull { it is ACDeformer } is CWarpDeformer

        /** The angle button of the box is offered (the box can be fitted to a warp deformer). */
        fun canAdjustAngle(pack: ActionFormLookup): Boolean = isAvailable(pack)
    }
}
