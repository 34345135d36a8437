package com.telvifen.cubism.view.context.action

import com.telvifen.cubism.view.context.actionManager.AbstractActionOption
import com.telvifen.cubism.view.context.actionManager.ActionCategory
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.cubism.view.context.actionManager.ActionProvider
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolMode_Lasso
import com.telvifen.graphics3d.geometry.GSimpleLinesEntity
import com.telvifen.graphics3d.shader.BuiltinShaders
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.type.CColor
import java.awt.geom.Path2D

/**
 * The drag of the lasso tool away from a point (a drag on a point moves it, [PointDragActions]):
 * the outline drawn from the press to the release selects the points of the selected objects
 * inside it, in place of the points selected before or, with Shift, added to them; one undoable
 * selection edit. A click without a drag selects the object under the cursor.
 */
@NotSerializableClass
object LassoActions : ContextAction {

    override fun providers() = listOf(LassoProvider)

    object LassoProvider : ActionProvider<ActionContext2> {
        // "(Shift)" makes Shift optional. The one binding both replaces and adds to the selection,
        // and isAdditive tells the two apart.
        override val shortcuts = listOf(ActionDefinition(ActionCategory.toolCategory(), "(Shift)+MouseLeft", ToolMode_Lasso))

        // Without a modeling edit mode the drag is rejected and no lasso starts.
        override fun createAction(context: ActionContext2, definition: ActionDefinition, fromShortcut: Boolean): AbstractActionOption? =
            if (context.editMode() == null) reject("No Modeling Edit Mode") else LassoAction()
    }

    /**
     * A new action is created for each drag, so outline starts empty every time.
     */
    class LassoAction : AbstractActionOption() {
        override val title: ActionCategory get() = ActionCategory.toolCategory()

        /** The outline drawn so far (canvas coordinates). */
        private val outline = ArrayList<GVector2>()

        private val outlineEntity = GSimpleLinesEntity("Lasso", BuiltinShaders.simpleLine)

        override fun apply(context: ActionContext) {
            val ctx = context as? ActionContext2 ?: return
            when {
                ctx.isBegin -> {
                    // The press point is the first vertex, which keeps outline non-empty for the
                    // closing segment and for selectInside.
                    outline += ctx.canvasPosition
                    ctx.viewContext.sceneGraph.objectsOnCanvas.children.add(outlineEntity)
                    // The selection edit is added at the press, before any selection changes.
                    ctx.beginUndo("Lasso").addSelectionEdit()
                }
                ctx.isDrag -> {
                    outline += ctx.canvasPosition
                    // The first point is appended so the outline is drawn closed; the stored
                    // outline itself stays open.
                    outlineEntity.setupLineFromLines(listOf(outline + outline.first()), OUTLINE_COLOR, 1f, BuiltinShaders.simpleLine, 3)
                    ctx.redraw()
                }
                ctx.isEnd -> {
                    // The outline is taken off the canvas on every release, click or drag.
                    ctx.viewContext.sceneGraph.objectsOnCanvas.children.remove(outlineEntity)
                    // A release at the press point counts as a click and selects the object under
                    // the cursor instead.
                    if (ctx.dragGesture()?.isMoved() == true) selectInside(ctx) else ctx.selectUnderCursor()
                    ctx.selector.boundingBox.setDirty()
                    ctx.refreshView()
                    ctx.redraw()
                }
            }
        }

        /** Selects the points of the selected objects inside [outline]. */
        private fun selectInside(ctx: ActionContext2) {
            // Uses the default non-zero winding rule, so areas that a self-crossing outline loops
            // around twice still count as inside.
            val path = Path2D.Float().apply {
                moveTo(outline[0].x, outline[0].y)
                for (p in outline.drop(1)) lineTo(p.x, p.y)
                closePath()
            }
            for (selection in ctx.selector) {
                // Without Shift each selection's sub-selection is cleared, even when none of its
                // points lies inside.
                if (!ctx.isAdditive) selection.clearSubSelection()
                val points = selection.pointSelector
                val target = ctx.model.getObject(selection.guid) ?: continue
                for (point in target.allPointRefEx) {
                    val pos = point.posOnCanvas
                    // When getCompatible finds an existing reference, that reference is added
                    // instead of the new one.
                    if (path.contains(pos.x.toDouble(), pos.y.toDouble())) points.add(points.getCompatible(point) ?: point)
                }
            }
        }
    }

    /**
     * Opaque orange, drawn 1 px wide.
     */
    private val OUTLINE_COLOR = CColor(1f, 0.5f, 0f, 1f)
}
