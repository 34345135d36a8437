package com.telvifen.cubism.view.context.boundingBox

import com.telvifen.cubism.doc.model.deformer.ACDeformer
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionFormLookup
import com.telvifen.doc.IEditMode

/**
 * The box of a modeling view round the selection of its modeling edit mode
 * ([CBoundingBox_forModel]); it gives way to a temporary handler laid over the selection.
 */
class BoundingBoxDrawEntity_forModel(private val view: CEViewContext_ModelingView) : BoundingBoxDrawEntity() {

    /** Edits would not stay: the selection lies between its keyforms and is not transformed as a whole. */
    override fun isBoundingBoxNoEffectMode(actionPack: ActionContext): Boolean =
        actionPack is ActionFormLookup && !actionPack.isTransformMode() && actionPack.isInterpolatedForm()

    /** A selected deformer takes no edits: the view hides or locks the deformers. */
    override fun isDeformerNoEffectMode(actionPack: ActionContext): Boolean =
        actionPack is ActionFormLookup && actionPack.selectedControllables().any { it is ACDeformer } &&
            (!view.isDeformerVisible() || view.isDeformerLocked)

    /**
     * Any current temporary handler hides the box, whatever its kind.
     */
    override fun isBoundingBoxVisibleMode(actionPack: ActionContext): Boolean =
        view.temporaryHandlerManager.currentHandler == null

    /**
     * Only the main modeling edit mode has a box; other modes, or a mode without a selector, give
     * null.
     */
    override fun getBoundingBox(editMode: IEditMode): ACBoundingBox? =
        (editMode as? CModelingEditMode_Main)?.selector?.boundingBox

    /** The view plays a motion, or a selected object (or a part above it) is hidden or locked. */
    override fun isDisable(actionPack: ActionContext): Boolean =
        view.isAllLock() || actionPack !is ActionFormLookup || !actionPack.canEdit()
}
