/*
 * Provides the left-mouse point-drag actions for the modeling view and the handlers that carry out
 * each drag. PointDragFactory checks the context in a fixed order and returns one of three
 * handlers, or a fallback option looked up by key through findAction. The two point handlers take
 * begin, drag and end phases through apply. Begin opens undo groups, drag adds the drag vector to
 * every selected point, and end clears snap guides and refreshes the view. onEnd repeats that
 * cleanup only while the handler's undo is still the undo manager's current undo.
 * TemporaryPointDragHandler instead passes each phase to the temporary handler manager's current
 * handler.
 */
package com.telvifen.cubism.view.context.action

import app.text.Messages
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathCurveBinder
import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathToolHandler
import com.telvifen.cubism.doc.model.interpolator.extendedInterpolation.ExtendedInterpolationActions
import com.telvifen.cubism.setting.CubismSettings
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.cubism.view.context.actionManager.ActionCategory
import com.telvifen.cubism.view.context.actionManager.ActionProvider
import com.telvifen.cubism.view.context.actionManager.AbstractActionOption
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolMode_Arrow
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolMode_Lasso
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.ToolGroup_MeshEditor
import com.telvifen.cursor.CursorSet
import com.telvifen.doc.selection.DistancedPoint
import com.telvifen.doc.selection.IPointRef
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.undo.ACUndoable
import unnamed.ControllableChecker

/**
 * 点ドラッグ用の ActionProvider をまとめる ContextActionB 実装。
 */
@NotSerializableClass
object PointDragActions : ContextActionB {

    /**
     * The single factory object is the whole provider list returned by providers().
     */
    private val factories: List<PointDragFactory> = listOf(PointDragFactory)

    override fun providers(): List<ActionProvider<ActionContext2>> = factories

    object PointDragFactory : ActionProvider<ActionContext2> {

        /**
         * All four definitions use the pointDrag category. The first three bind
         * "(Shift)+MouseLeft" to the arrow, lasso and mesh-editor tools; the last binds
         * "Ctrl+(Shift)+MouseLeft" with no tool argument.
         */
        private val descriptors: List<ActionDefinition> = listOf(
            ActionDefinition(
                ActionCategory.pointDrag(),
                "(Shift)+MouseLeft",
                ToolMode_Arrow
            ),
            ActionDefinition(
                ActionCategory.pointDrag(),
                "(Shift)+MouseLeft",
                ToolMode_Lasso
            ),
            ActionDefinition(
                ActionCategory.pointDrag(),
                "(Shift)+MouseLeft",
                ToolGroup_MeshEditor
            ),
            ActionDefinition(
                ActionCategory.pointDrag(),
                "Ctrl+(Shift)+MouseLeft"
            )
        )

        override fun getDescriptors(): List<ActionDefinition> = descriptors

        /**
         * Delegates unchanged to the inherited lookup. The key strings passed in createHandler
         * select the fallback options.
         */
        override fun findAction(s: String): AbstractActionOption? {
            return super.findAction(s)
        }

        /**
         * Checks run in this order: temporary mode, editability, nearest point present, within
         * range, owner type, then selection state. For example, a nearest point with distanceSq 30
         * against an editable range of 25 yields the "Not In Editable Range" option.
         */
        override fun createHandler(
            ctx: ActionContext2,
            action: ActionDefinition,
            throughCall: Boolean
        ): AbstractActionOption? {

            // This is tested first, so an active temporary handler takes the drag even with no
            // nearest point or with uneditable targets.
            if(ctx.viewContext.temporaryHandlerManager.isActive())
            {
                return TemporaryPointDragHandler(action.getCategory())
            }

            // 対象のいずれかが編集できない場合は対応しない。
            for (controllable in ctx.getControllables() ?: listOf()) {
                // One controllable that is not editable in its hierarchy is enough to stop. A null
                // controllable list is treated as empty, so the loop is skipped.
                if (!controllable.source.isEditableInHierarchy()) {
                    return findAction(Messages.instance.translate("CUB3-0528"))
                }
            }

            val nearestPoint = ctx.nearestPoint ?: return findAction("No Nearest Point")
            // The squared distance is compared directly with getEditableRange().
            if (nearestPoint.distanceSq > ctx.getEditableRange()) return findAction("Not In Editable Range")

            if (nearestPoint.point.owner !is ACParameterControllableSource)
                return findAction("Not DesignObject point")

            // Deformer-owned points are rejected here even when they passed the
            // ACParameterControllableSource check above.
            if (nearestPoint.point.owner is ACDeformerSource)
                return findAction("Deformer is supported by .._forDeformer")

            // 選択済みの点をドラッグする場合
            if (ctx.pointSelection.isSelectedPoint(nearestPoint.point) && !ctx.isAdditive) {
                // A point that is already selected, dragged without the additive modifier, moves
                // the existing selection unchanged. Every other case goes to
                // UnselectedPointDragHandler, which first changes the selection. The point's
                // distance becomes the handler's upperLimit.
                return SelectedPointDragHandler(nearestPoint, action.getCategory(), nearestPoint.distance)
            }

            return UnselectedPointDragHandler(nearestPoint, action.getCategory(), nearestPoint.distance)
        }
    }

    // ---------------------------------------------------------------------------------------------
    // ハンドラ群
    // ---------------------------------------------------------------------------------------------

    open class PointDragHandler(
        private val toolMode: ActionCategory
    ) : AbstractActionOption() {

        override val title get() = toolMode

        /**
         * Does nothing; both point handlers override it.
         */
        override fun apply(context: ActionContext) {


        }

        /**
         * Returns early when nothing is selected, so an empty selection gets no point added here.
         * In additive mode the point goes through select(). Otherwise the sub-selection is cleared
         * and the point is added. If the owner is not a controllable source, sel is null and only
         * the clearing runs.
         */
        protected fun updateSelection(
            ctx: ActionContext2,
            pt: DistancedPoint<out IPointRef>
        ) {

            if (!(ctx.pointSelection.getSelectedCount() > 0)) return

            val ownerObject = pt.point.owner
            val controllable = ownerObject as? ACParameterControllableSource
            val selection = controllable?.selection
            val sel = selection?.pointSelector

            if (ctx.isAdditive) {
                sel?.select(pt.point, ctx.isAdditive)
            } else {
                ctx.pointSelection.clearSubSelection()
                sel?.add(pt.point)
            }
        }

        /**
         * For each GUID entry of the edit-mode selector, each selected point is resolved at
         * ctx.currentIndex and moved to its canvas position plus the drag vector, using its
         * selection weight. For example, (10, 20) plus (3, -1) gives (13, 19). Entries with no
         * form or no point selector, and points with no compatible ref, are skipped.
         */
        protected fun moveSelectedPoints(ctx: ActionContext2) {

            val delta = ctx.dragVector
            val modelingEditMode = ctx.modelingEditMode ?: return

            // アートパスツールがブロックする場合の対応。
            if (!ArtPathToolHandler.canEditPoints(ctx)) {
                ArtPathToolHandler.showUnsupportedMessage(ctx)
                return
            }


            for (selectionByGuid in modelingEditMode.selector) {

                val guid = selectionByGuid.guid
                // GUID からフォームを取得する。
                val form = ctx.findForm(guid)
                if (form == null) continue
                val pointSelector = selectionByGuid.pointSelector
                if (pointSelector == null) continue


                for (originalPoint in pointSelector) {

                    val weight = pointSelector.getWeight(originalPoint)
                    val refEx =
                        form.getCompatiblePointRefEx(originalPoint, ctx.currentIndex) ?: continue
                    val newPos = refEx.posOnCanvas + delta

                    // When this entry has exactly one selected point, ctx.moveTo receives the same
                    // position that the point is given.
                    if (pointSelector.getSelectedCount() == 1)
                        ctx.moveTo(newPos)

                    // 選択点を移動する。

                    refEx.moveToOnCanvas(newPos, weight)
                }

                // Runs once per GUID entry after its points are handled, even if every point was
                // skipped.
                ExtendedInterpolationActions.refresh(selectionByGuid.source ,true)
            }


        }

        /**
         * Both snap-guide helpers clear the same set.
         */
        protected fun clearSnapGuides(ctx: ActionContext2) {
            ctx.viewContext.snapGuideGuids.clear()
        }

        protected fun resetSnapGuides(ctx: ActionContext2) {
            ctx.viewContext.snapGuideGuids.clear()
        }
    }

    class SelectedPointDragHandler(
        private val point: DistancedPoint<IPointRef>,
        toolMode: ActionCategory,
        private val weight: Float
    ) : PointDragHandler(toolMode) {

        /**
         * Holds the undo group opened at begin; onEnd compares it with the undo manager's current
         * undo.
         */
        private var undo: ACUndoable? = null

        override fun getDefaultSetting(context: ActionContext): CursorSet {
            return CubismSettings.dragCursor()
        }

        /**
         * This is the nearest point's distance passed in by the factory.
         */
        override val upperLimit: Float get() = weight

        override fun apply(context: ActionContext) {

            val ctx = context as ActionContext2
            val modelingEditMode = ctx.modelingEditMode ?: return

            // Begin builds one group holding a keyform-edit undo for each controllable.
            // ArtPathCurveBinder is then bound into the same group, so curve changes undo together
            // with the point moves.
            if (context.isBegin()) {

                val groupUndo =
                    context.beginUndo(Messages.instance.translate("CUB3-0090"))
                ctx.getControllablesForUndo()?.forEach { controllable ->
                    val undoHandler =
                        controllable.source.handler.createUndo_forKeyformEdit()
                    groupUndo += undoHandler
                }

                ArtPathCurveBinder.bind(ctx,groupUndo)
                undo = groupUndo

            } else if (context.isDrag()) {

                // Drag events move points only while ctx.isDragging is true.
                if (ctx.isDragging) {
                    moveSelectedPoints(ctx)
                    ArtPathCurveBinder.update(ctx)
                }

            } else if (context.isEnd()) {

                // End unbinds the curve binder, clears snap guides and marks the selector's
                // bounding box dirty before refreshing and redrawing.
                ArtPathCurveBinder.unbind()

                clearSnapGuides(ctx)

                context.refresh()

                modelingEditMode.selector.boundingBox.setDirty()
                ctx.refreshView()


                context.redraw()
            }
        }

        override fun onEnd(context: ActionContext) {

            val ctx = context as? ActionContext2 ?: return

            // Cleanup runs only if this handler's undo group is still the manager's current undo;
            // otherwise onEnd does nothing.
            if (undo != null && undo == ctx.undoManager.currentUndo) {

                ArtPathCurveBinder.unbind()

                resetSnapGuides(ctx)

                context.refresh()
                ctx.undoManager.selector.boundingBox.setDirty()
                ctx.refreshView()

                context.redraw()
            }
        }
    }

    /**
     * Unlike the selected-point handler, this handler changes the selection at begin and does not
     * bind ArtPathCurveBinder.
     */
    class UnselectedPointDragHandler(
        private val point: DistancedPoint<IPointRef>,
        private val toolMode: ActionCategory,
        private val weight: Float
    ) : PointDragHandler(toolMode) {

        private var undo: ACUndoable? = null

        /**
         * Shows the drag cursor during drag events and the point cursor otherwise.
         */
        override fun getDefaultSetting(context: ActionContext): CursorSet {
            if (context.isDrag()) {
                return CubismSettings.dragCursor()
            } else {
                return CubismSettings.pointCursor()
            }
        }

        override val upperLimit: Float get() = weight


        override val title: ActionCategory get() = toolMode

        override fun apply(context: ActionContext) {

            val ctx = context as ActionContext2
            val modelingEditMode = ctx.modelingEditMode ?: return

            if (context.isBegin()) {

                val group =
                    context.beginUndo(Messages.instance.translate("CUB3-0089"))
                // The selection edit is recorded in the first group before updateSelection runs,
                // so the selection change is part of that group.
                group.addSelectionEdit()

                updateSelection(ctx, point)
                // The refresh runs after the selection change and before the move group is built.
                context.refresh()

                // アンドゥ編集行動を記録する。
                val moveUndo =
                    context.beginUndo(Messages.instance.translate("CUB3-0090"))
                ctx.getControllablesForUndo()?.forEach { controllable ->
                    val undoHandler = controllable.source.handler.createUndo_forKeyformEdit()
                    moveUndo += undoHandler
                }

                // Keeps the move group, not the selection group, so onEnd compares the move group
                // with the current undo.
                undo = moveUndo

            } else if (context.isDrag()) {

                if (ctx.isDragging) {
                    moveSelectedPoints(ctx)
                }
            } else if (context.isEnd()) {

                clearSnapGuides(ctx)
                context.refresh()

                modelingEditMode.selector.boundingBox.setDirty()
                ctx.refreshView()

                context.redraw()
            }
        }

        override fun onEnd(context: ActionContext) {

            val ctx = context as? ActionContext2 ?: return

            if (undo != null && undo == ctx.undoManager.currentUndo) {

                resetSnapGuides(ctx)

                context.refresh()
                ctx.undoManager.selector.boundingBox.setDirty()
                ctx.refreshView()

                context.redraw()

            }
        }
    }

    /**
     * Passes begin, drag and end to the temporary handler manager's current handler, along with
     * the mouse position.
     */
    class TemporaryPointDragHandler(

        private val toolMode: ActionCategory

    ) : AbstractActionOption() {

        override val title get() = toolMode

        override fun getDefaultSetting(context: ActionContext): CursorSet {

            // With no modeling edit mode the drag cursor is returned; otherwise the manager
            // chooses the cursor.
            val modelingEditMode = (context as ActionContext2).modelingEditMode ?: return CubismSettings.dragCursor()

            return context.viewContext.temporaryHandlerManager.cursorFor(context)
        }

        override fun apply(context: ActionContext) {

            val ctx = context as ActionContext2

            val modelingEditMode = ctx.modelingEditMode ?: return

            // These guards run on every phase: edit mode, canHandle, uneditable targets and
            // current handler. An uneditable target can therefore show the "DisableEdit" hint for
            // 1.5 on each drag event.
            if (!ctx.viewContext.temporaryHandlerManager.canHandle(ctx)) return

            // 編集できない対象がある場合はヒントを表示して中断する。
            if (ControllableChecker.uneditableTargets(ctx).isNotEmpty()) {
                ctx.viewContext.showHint(Messages.instance.translate("CUB3-3003"), 1.5f, "DisableEdit")
                return
            }

            val handler = ctx.viewContext.temporaryHandlerManager.currentHandler ?: return

            val dragPosition = context.mousePos

            if (context.isBegin()) {

                handler.start(dragPosition,ctx)
            } else if (context.isDrag()) {

                handler.onDrag(dragPosition,ctx)

            } else if (context.isEnd()) {

                handler.onRelease(dragPosition,ctx)

            }

        }
    }

}
