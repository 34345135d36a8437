package com.telvifen.cubism.view.context.boundingBox

import com.telvifen.cubism.doc.animation.CSceneEditMode
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.MovieTrackActionManager
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.tool.toolMode.paramCtrl.ToolGroup_ParamCtrl
import com.telvifen.doc.IEditMode

/**
 * The box of a scene view round the selected tracks ([CBoundingBox_forScene]); it gives way to
 * the parameter controller tool, whose markers are picked on the canvas.
 */
class BoundingBoxDrawEntity_forScene : BoundingBoxDrawEntity() {

    /** The timeline plays: the tracks move on by themselves and take no edits. */
    override fun isBoundingBoxNoEffectMode(actionPack: ActionContext): Boolean = TimelineState.palette.isPlaying

    /** A scene holds no deformers, so none of them goes without effect. */
    override fun isDeformerNoEffectMode(actionPack: ActionContext): Boolean = false

    /**
     * This compares identity with the ToolGroup_ParamCtrl object itself, so every other tool
     * palette shows the box.
     */
    override fun isBoundingBoxVisibleMode(actionPack: ActionContext): Boolean =
        actionPack.toolPalette() !== ToolGroup_ParamCtrl

    /**
     * Only a scene edit mode has a box; other modes, or a mode without a selector, give null.
     */
    override fun getBoundingBox(editMode: IEditMode): ACBoundingBox? = (editMode as? CSceneEditMode)?.selector?.boundingBox

    /** A selected track cannot be edited (it or a group above it is locked). */
    override fun isDisable(actionPack: ActionContext): Boolean =
        (actionPack as MovieTrackActionManager).getVisualTracks().any { !it.source.editableInHierarchy }
}
