/*
 * Registers a left-drag action for the art path connect and cut tools and runs each press, drag
 * and release as one undoable edit. The provider builds an action option only in allowed view
 * types, and picks the cursor from the active tool. Each option keeps its own undo group: a press
 * creates it, drags move points, and a release or onEnd finishes the edit. Finishing is deferred
 * through runAfterAction, which refreshes model instances, parameters, the selection view, the
 * inspector, deformers, parts and the canvas.
 */
package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.cubism.doc.model.extension.rotate3d.EditorHost
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.setting.CubismSettings
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.action.ActionDefinition
import com.telvifen.cubism.view.context.action.ActionIdRegistry
import com.telvifen.cubism.view.context.action.ContextActionB
import com.telvifen.cubism.view.context.actionManager.AbstractActionOption
import com.telvifen.cubism.view.context.actionManager.ActionCategory
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.cubism.view.context.actionManager.ActionFormLookup
import com.telvifen.cubism.view.context.actionManager.ActionProvider
import com.telvifen.cubism.view.palette.tool.toolMode.artPath.ArtPathCutTool
import com.telvifen.cubism.view.palette.tool.toolMode.artPath.ArtPathTool
import com.telvifen.cubism.view.palette.tool.toolMode.artPath.ArtPathToolMode
import com.telvifen.cursor.CursorSet
import com.telvifen.undo.GroupUndo
import kotlin.reflect.KFunction

object ArtPathToolAction : ContextActionB {
    private val initFuncReference: KFunction<Unit> = CEViewContext_ModelingView::initAction

    private val actionProviderList = listOf(ArtPathActionProvider)

    override fun providers(): List<ArtPathActionProvider> = actionProviderList

    object ArtPathActionProvider : ActionProvider<ActionContext2> {
        /**
         * Both definitions use the same category and key label; the option returned for either
         * depends on the current tool, not on which definition matched.
         */
        private val actionDefs = listOf(
            ActionDefinition(
                ActionCategory.mouseLeft(),
                "(Alt)+(Shift)+MouseLeft",
                ArtPathTool
            ),
            ActionDefinition(
                ActionCategory.mouseLeft(),
                "(Alt)+(Shift)+MouseLeft",
                ArtPathCutTool
            )
        )

        override fun definitions(): List<ActionDefinition> = actionDefs

        override fun createOption(
            context: ActionContext2,
            definition: ActionDefinition,
            forced: Boolean
        ): AbstractActionOption? {
            // Returning null means no option is offered in view types outside the registry's
            // allowed set.
            if (context.viewType() !in ActionIdRegistry.allowedTypes) {
                return null
            }

            val currentTool = context.toolPalette().currentTool
            // With any other tool active, the action still exists but shows the default cursor.
            if (currentTool != ArtPathTool && currentTool != ArtPathCutTool
            ) {
                return ArtPathAction(
                    CubismSettings.defaultCursor(), definition
                )
            }

            // This line runs only for ArtPathTool or ArtPathCutTool, and the cast relies on the
            // current tool being an ArtPathToolMode to get its cursor.
            return ArtPathAction(
                (currentTool as ArtPathToolMode).getCursor(context),
                definition
            )
        }
    }

    private class ArtPathAction(
        private val cursor: CursorSet,
        private val definition: ActionDefinition
    ) : AbstractActionOption() {
        override val isDragAction: Boolean = true
        override val title: ActionCategory = ActionCategory.mouseLeft()
        /**
         * Undo group for the current press; each press replaces it, and onEnd compares it with the
         * edit mode's current undo.
         */
        private var undo: GroupUndo? = null

        override fun getDefaultSetting(context: ActionContext): CursorSet = cursor

        /**
         * Calls die on any earlier group before replacing it, so the option holds only the latest
         * press's group.
         */
        private fun replaceUndo(newUndo: GroupUndo?) {
            undo?.die()
            undo = newUndo
        }

        override fun apply(context: ActionContext) {
            context as ActionContext2
            val actionManager = context.currentToolMode()!! as ArtPathToolMode

            // The branches are tested in order and only the first matching mouse state runs on
            // each event.
            when {
                context.isMouseMoved() -> {
                    actionManager.updateSelection(context as ActionContext2)
                }

                context.isMousePressed() -> {
                    // A new group per press collects everything performAction and the following
                    // drags change.
                    val newUndo = context.createUndo("ArtPath Connect/Cut")
                    replaceUndo(newUndo)
                    actionManager.performAction(context as ActionContext2, newUndo)
                }

                context.isMouseDragged() -> {
                    // Moves points only when the context allows it, and marks the bounding box
                    // dirty so it is recalculated for the moved points.
                    if (context.canMovePoints()) {
                        actionManager.movePoints(context)
                        context.modelingView().boundingBox_2.setDirty()
                    }
                }

                context.isMouseReleased() -> {
                    // A release is expected to follow a press that created the undo group.
                    assert(undo != null)
                    finishAction(context as ActionContext2)
                }
            }
        }

        override fun onEnd(context: ActionContext) {
            if (context !is ActionContext2) return

            // Finishes only when this option's group is still the edit mode's current undo; if
            // another edit has replaced it, the refresh is skipped.
            if (undo != null && undo == context.editMode().currentUndo) {
                finishAction(context)
            }
        }

        private fun finishAction(context: ActionContext2) {
            // Deferred until the action completes; model instances are updated before parameters,
            // and both happen before the selection view, the canvas and the editor host are
            // refreshed.
            context.runAfterAction {
                val modelSource = context.modelSource()
                val modeling = context.editMode()
                context.modelingView().boundingBox_2.setDirty()
                modelSource.updateModelInstances()
                modeling.completePack.updateParameter()
                updateAfterAction(modeling, context)
                modeling.completePack.repaintCanvas()
                EditorHost.refresh()
            }
        }
    }

    private fun updateAfterAction(
        modeling: CModelingEditMode_Main,
        context: ActionContext
    ) {
        val selector = modeling.selector
        // Shows the selected points when there are any, otherwise the selected art paths.
        context.selectionView().setTargets(
            if (selector.selectedPoints.isEmpty()) {
                selector.selectedArtPathes
            } else {
                selector.selectedPoints
            }
        )
        modeling.completePack.updateManager.updateInspector()
        modeling.completePack.updateManager.updateDeformer()
        modeling.completePack.updateManager.updatePart()
    }

    /**
     * Checks selection in whichever art path tool is active; with any other tool the path counts
     * as unselected.
     */
    fun isSelectedInTool(
        path: CArtPath,
        lookup: ActionFormLookup,
    ): Boolean {
        val currentTool = lookup.toolPalette().currentTool
        return when (currentTool) {
            is ArtPathCutTool -> currentTool.isSelected(path)
            is ArtPathTool -> currentTool.isSelectedPath(path)
            else -> false
        }
    }
}
