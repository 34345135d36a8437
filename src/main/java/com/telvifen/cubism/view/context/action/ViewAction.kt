package com.telvifen.cubism.view.context.action

import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.view.context.CEViewContext_ModelingView

/** Commands on a view. */
object ViewAction {
    /** Brings what the view draws over the model up to date after the model or selection changed. */
    object Overlays {
        /** The handles around the selection (its bounding box) are worked out again. */
        fun refreshHandles(view: CEViewContext_ModelingView) {
            (view.doc.currentEditMode as? CModelingEditMode_Main)?.selector?.boundingBox?.setDirty()
        }

        /** The inspector shows the state of the selection. */
        fun refreshStatus(view: CEViewContext_ModelingView) {
            view.completePack.updateInspector()
        }

        /**
         * The bounding box of the selection follows the edit mode. Called while the view draws a
         * frame, so it asks for no new frame.
         */
        fun refreshSelection(view: CEViewContext_ModelingView) {
            // Only the bounding box is brought up to date here. Asking for a repaint from this
            // call would ask for another frame while one is being drawn.
            view.updateBoundingBox()
        }
    }
}
