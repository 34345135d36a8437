package com.telvifen.cubism.view.context.action.action_meshEditor

import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.context.action.ActionDefinition
import com.telvifen.cubism.view.context.action.ContextAction
import com.telvifen.cubism.view.context.action.action_meshEditor.stroke_mesh.StrokeMeshGenerator
import com.telvifen.cubism.view.context.actionManager.AbstractActionOption
import com.telvifen.cubism.view.context.actionManager.ActionCategory
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionPack
import com.telvifen.cubism.view.context.actionManager.ActionProvider
import com.telvifen.cubism.view.context.actionManager.SelectionGroupAction
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.MeshSymmetry
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.ToolMode_MeshEdit_Manual
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.ToolMode_MeshEdit_Manual.MeshEditSubTool
import com.telvifen.cursor.CursorSet
import com.telvifen.graphics3d.component.sorting.SortingLayer
import com.telvifen.graphics3d.editableMesh.GEditableMesh2
import com.telvifen.graphics3d.editableMesh.MPoint2
import com.telvifen.graphics3d.editableMesh.MeshPointRef2
import com.telvifen.graphics3d.geometry.GSimpleLinesEntity
import com.telvifen.graphics3d.shader.BuiltinShaders
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CColor
import com.telvifen.undo.GroupUndo
import com.telvifen.undo.SimpleUndo
import unnamed.StrokeMeshExecutor
import java.awt.Cursor
import java.awt.geom.Path2D

/**
 * The point actions of the mesh editor view: a press near a point of a checked mesh selects it
 * (Shift adds it to the selection) and dragging moves the selected points of the checked meshes
 * (with the arrow and the lasso). The other sub-tools of the mesh edit panel act through
 * [SubToolProvider]; the panel's mirror editing ([MeshSymmetry]) applies to them all.
 */
object MeshEditorActions : ContextAction {
    /**
     * Both providers answer the same shortcut. Under the lasso, a press within the pick radius of
     * a point yields both a point drag and a lasso action.
     */
    override fun providers() = listOf(PointDragProvider, SubToolProvider)

    /** The sub-tools with which a press on a point drags it. */
    private val DRAG_TOOLS = listOf(MeshEditSubTool.ARROW, MeshEditSubTool.LASSO)

    object PointDragProvider : ActionProvider<ActionPack> {
        override val shortcuts = listOf(ActionDefinition(ActionCategory.pointDrag(), "(Shift)+MouseLeft"))

        override fun createAction(context: ActionPack, definition: ActionDefinition, fromShortcut: Boolean): AbstractActionOption? {
            if (context.meshEditor() == null) return reject("No Mesh Editor")
            // With the other sub-tools, a press on a point is left to SubToolProvider.
            if (ToolMode_MeshEdit_Manual.currentMeshEditSubTool !in DRAG_TOOLS) return reject("Not A Drag Tool")
            val pos = context.canvasPosition
            // The points of all checked meshes compete, and the nearest one wins whichever mesh it
            // belongs to.
            val nearest = context.getStrokeTargets()
                .flatMap { it.mesh().allPointRef }
                .minByOrNull { it.pos.distance(pos) }
                ?: return reject("No Point")
            val distance = nearest.pos.distance(pos)
            // A point exactly at the pick radius still counts.
            if (distance > context.pickRadius()) return reject("Not In Range")
            return PointDragAction(nearest, distance)
        }
    }

    class PointDragAction(private val point: MeshPointRef2, private val distance: Float) : AbstractActionOption() {
        override val title: ActionCategory get() = ActionCategory.pointDrag()

        override val upperLimit: Float get() = distance

        override fun getDefaultSetting(context: ActionContext): CursorSet = MOVE

        override fun apply(context: ActionContext) {
            val pack = context as? SelectionGroupAction ?: return
            val editor = pack.meshEditor() ?: return
            val meshes = pack.getStrokeTargets().map { it.mesh() }
            when {
                pack.isBegin -> {
                    val selector = point.mesh.selection.pointSelector
                    // A press on an already selected point keeps the selection, so all selected
                    // points are dragged together. A press on another point selects it, adding it
                    // only with Shift.
                    if (!selector.isSelected(point)) selector.select(point, pack.isShiftDown)
                    val undo = editor.beginEdit("Move Points")
                    undo.addSelectionEdit()
                    // Each checked mesh gets its own undo, whose listener marks the mesh's
                    // positions as changed after undo or redo.
                    meshes.forEach { undo += SimpleUndo("Move Points", it).apply { addUndoRedoListener { _ -> it.setPositionUpdated() } } }
                }
                pack.isDrag -> {
                    val delta = pack.moveDelta
                    for (entry in pack.getStrokeTargets()) move(pack, entry, delta.x, delta.y)
                }
                pack.isEnd -> {
                    editor.endEditDefault { editor.selector.boundingBox.setDirty() }
                }
            }
            pack.redraw()
        }

        /** Moves the selected points of [entry]'s mesh, and with mirror editing the points at their mirrored places. */
        private fun move(pack: ActionPack, entry: SelectionGroupAction.CheckableEntry, dx: Float, dy: Float) {
            val mesh = entry.mesh()
            // Only selected points of type MeshPointRef2 are moved.
            val selected = mesh.selection.pointSelector.selectedPoints.filterIsInstance<MeshPointRef2>()
            val mirror = MeshSymmetry.isSymmetryActive(pack.meshEditor())
            for (r in selected) {
                val to = GVector2(r.pos.x + dx, r.pos.y + dy)
                // The mirrored point is moved while r is still at its old place; r itself moves on
                // the next line.
                if (mirror) MeshSymmetry.moveMirroredPoint(r, mesh, pack, entry, to, 1f, selected.map { it.index })
                r.moveToOnLocal(to, 1f)
            }
        }
    }

    /** The canvas action of the current sub-tool of the mesh edit panel (other than the point drag). */
    object SubToolProvider : ActionProvider<ActionPack> {
        override val shortcuts = listOf(ActionDefinition(ActionCategory.toolCategory(), "(Shift)+MouseLeft"))

        override fun createAction(context: ActionPack, definition: ActionDefinition, fromShortcut: Boolean): AbstractActionOption? {
            if (context.meshEditor() == null) return reject("No Mesh Editor")
            // Every sub-tool action needs a checked mesh, and targetAt relies on this list being
            // non-empty.
            if (context.getStrokeTargets().isEmpty()) return reject("No Checked Mesh")
            // ARROW and any sub-tool not listed get no action here; dragging with the arrow comes
            // from PointDragProvider.
            return when (ToolMode_MeshEdit_Manual.currentMeshEditSubTool) {
                MeshEditSubTool.LASSO -> LassoAction()
                MeshEditSubTool.POINT_ADD -> PointAddAction()
                // The point to remove is picked when the action is made, and a click with no point
                // in range makes no action.
                MeshEditSubTool.POINT_REMOVE -> nearestPoint(context)?.let { PointRemoveAction(it) } ?: reject("No Point In Range")
                MeshEditSubTool.ERASER -> EraserAction()
                MeshEditSubTool.SUBDIVIDE_MESH -> SubdivideAction()
                MeshEditSubTool.STROKE_MESH -> StrokeDrawAction()
                else -> reject("No Canvas Action")
            }
        }

        /** The point of a checked mesh nearest the cursor, within the pick radius. */
        private fun nearestPoint(context: ActionPack): Pair<SelectionGroupAction.CheckableEntry, MeshPointRef2>? {
            val pos = context.canvasPosition
            // As in PointDragProvider, a point exactly at the pick radius still counts.
            return context.getStrokeTargets()
                .flatMap { entry -> entry.mesh().allPointRef.map { entry to it } }
                .minByOrNull { it.second.pos.distance(pos) }
                ?.takeIf { it.second.pos.distance(pos) <= context.pickRadius() }
        }
    }

    /**
     * A gesture of a sub-tool as one edit of the mesh editor, its selection included: [begin] on
     * the press, [drag] on each drag and [end] on the release, whose false drops the edit. The
     * edit is undone inside the mesh editor, and the mesh editor's cancel takes it back.
     */
    abstract class SubToolAction(private val editName: String) : AbstractActionOption() {
        override val title: ActionCategory get() = ActionCategory.toolCategory()

        open fun begin(pack: ActionPack, undo: GroupUndo) {}

        open fun drag(pack: ActionPack, undo: GroupUndo) {}

        open fun end(pack: ActionPack, undo: GroupUndo): Boolean = true

        override fun apply(context: ActionContext) {
            val pack = context as? SelectionGroupAction ?: return
            val editor = pack.meshEditor() ?: return
            when {
                // The selection edit goes in first, and the sub-tool then adds its own edits to
                // the same group.
                pack.isBegin -> editor.beginEdit(editName).let { it.addSelectionEdit(); begin(pack, it) }
                // Drag and release do nothing when the editor has no open edit.
                pack.isDrag -> editor.currentUndo?.let { drag(pack, it) }
                // end runs before endEdit, so a sub-tool can still add to the undo group on
                // release.
                pack.isEnd -> editor.currentUndo?.let { undo ->
                    editor.endEdit(!end(pack, undo)) {
                        editor.selector.boundingBox.setDirty()
                        editor.completePack.repaintCanvas()
                    }
                }
            }
            // The redraw runs for every event, including ones that are neither begin, drag nor
            // end.
            pack.redraw()
        }
    }

    /** A sub-tool that draws a line from the press to the release ([line], canvas coordinates), shown while drawn. */
    abstract class LineAction(editName: String, private val closed: Boolean) : SubToolAction(editName) {
        /**
         * Points are only ever added to the line and never cleared, so one action serves one
         * gesture.
         */
        protected val line = ArrayList<GVector2>()

        /**
         * The line sits in the front sorting layer so it is drawn over the model.
         */
        private val entity = GSimpleLinesEntity(editName, BuiltinShaders.simpleLine).apply { lineRenderer.sortingLayer = SortingLayer.Front }

        override fun begin(pack: ActionPack, undo: GroupUndo) {
            // Only the press point is added here; nothing is drawn until the first drag gives a
            // second point.
            line += pack.canvasPosition
            pack.viewContext.sceneGraph.objectsOnCanvas.children.add(entity)
        }

        override fun drag(pack: ActionPack, undo: GroupUndo) {
            line += pack.canvasPosition
            // For a closed line the first point is appended to the drawn copy so the outline shows
            // closed; line itself is unchanged.
            entity.setupLineFromLines(listOf(if (closed) line + line.first() else line), LINE_COLOR, 1f, BuiltinShaders.simpleLine, 3)
        }

        override fun end(pack: ActionPack, undo: GroupUndo): Boolean {
            pack.viewContext.sceneGraph.objectsOnCanvas.children.remove(entity)
            // A press without a drag leaves a single point, which makes no line, so false drops
            // the edit.
            return line.size > 1
        }
    }

    /** Lasso: the points of the checked meshes inside the outline become the selected points (Shift adds them). */
    class LassoAction : LineAction("Lasso", true) {
        override fun end(pack: ActionPack, undo: GroupUndo): Boolean {
            // The base result is ignored. A click without a drag still closes the edit, and its
            // one-point path contains no point, so it clears the selection unless Shift is down.
            super.end(pack, undo)
            val path = Path2D.Float().apply {
                // line[0] is the press point added in begin.
                moveTo(line[0].x, line[0].y)
                for (p in line.drop(1)) lineTo(p.x, p.y)
                closePath()
            }
            val mirror = MeshSymmetry.isSymmetryActive(pack.meshEditor())
            for (entry in pack.getStrokeTargets()) {
                val mesh = entry.mesh()
                val selector = mesh.selection.pointSelector
                // Without Shift, each checked mesh's selection is cleared, even when the outline
                // holds none of its points.
                if (!pack.isShiftDown) selector.clear()
                // Path2D uses the non-zero winding rule by default, so areas the outline winds
                // round twice count as inside too.
                val inside = mesh.allPointRef.filter { path.contains(it.pos.x.toDouble(), it.pos.y.toDouble()) }
                // Points whose mirrored partner is not found add nothing.
                val mirrored = if (mirror) inside.mapNotNull { MeshSymmetry.findNearestPoint(it, mesh, pack, entry) } else emptyList()
                (inside + mirrored).forEach { if (!selector.isSelected(it)) selector.add(it) }
            }
            return true
        }
    }

    /** Add point: a point where clicked, on the checked mesh there, joined as the panel's auto connect settings say. */
    class PointAddAction : SubToolAction("Add Point") {
        override fun begin(pack: ActionPack, undo: GroupUndo) {
            // With mirror editing, a press near the axis is moved onto it before the point is
            // added.
            var pos = pack.canvasPosition
            val mesh = targetAt(pack, pos).mesh()
            undo += meshUndo("Add Point", mesh)
            if (MeshSymmetry.isSymmetryActive(pack.meshEditor())) {
                // a point near the axis goes on it; one away from it gets its mirrored point too
                if (MeshSymmetry.isNearAxis(pos, pack.pickRadius())) pos = MeshSymmetry.projectToAxis(pos)
                else mesh.addPoint(MeshSymmetry.mirrorPoint(pos), MPoint2.PointType.NORMAL)
            }
            mesh.addPoint(pos, MPoint2.PointType.NORMAL)
            val panel = ToolMode_MeshEdit_Manual.toolPanel_2
            // Auto connect runs only after every new point, the mirrored one included, is in the
            // mesh.
            mesh.autoConnect(panel.checkboxRebuildMesh.isSelected(), panel.checkboxSaveBorderOfEdge.isSelected())
        }
    }

    /** Remove point: the point clicked goes, with its edges. */
    class PointRemoveAction(private val target: Pair<SelectionGroupAction.CheckableEntry, MeshPointRef2>) : SubToolAction("Remove Point") {
        override fun begin(pack: ActionPack, undo: GroupUndo) = deletePoints(pack, target.first.mesh(), listOf(target.second), undo)
    }

    /** Eraser: the points under the brush (its size from the panel's brush setting) go while dragging. */
    class EraserAction : SubToolAction("Eraser") {
        override fun begin(pack: ActionPack, undo: GroupUndo) = erase(pack, undo)

        override fun drag(pack: ActionPack, undo: GroupUndo) = erase(pack, undo)

        private fun erase(pack: ActionPack, undo: GroupUndo) {
            // the brush size is a diameter in canvas pixels
            val radius = AppSetting.tool.meshEditorEraserSetting.brushSize / 2f
            val at = pack.canvasPosition
            for (entry in pack.getStrokeTargets()) {
                // A point exactly at the brush radius is erased too. Each event erases only at the
                // cursor, so points the cursor skips between drag events stay.
                val under = entry.mesh().allPointRef.filter { it.pos.distance(at) <= radius }
                // A mesh with no point under the brush gets no delete, no undo step and no
                // sub-selection clear.
                if (under.isNotEmpty()) deletePoints(pack, entry.mesh(), under, undo)
            }
        }
    }

    /** Subdivide: a click in a triangle of the checked mesh there adds its centre point, joined to it. */
    class SubdivideAction : SubToolAction("Subdivide Mesh") {
        override fun begin(pack: ActionPack, undo: GroupUndo) {
            val pos = pack.canvasPosition
            val handler = targetAt(pack, pos).mesh().handler
            // The triangles are updated first so the click is tested against the mesh as it is
            // now.
            handler.updateTriangles()
            undo += handler.subdivideMesh(pos)
        }
    }

    /** Stroke mesh: each drawn stroke goes to the view's stroke mesh editor, and the checked meshes are built along the strokes. */
    class StrokeDrawAction : LineAction("Stroke Mesh", false) {
        override fun end(pack: ActionPack, undo: GroupUndo): Boolean {
            // A stroke made of only the press point builds nothing and drops the edit.
            if (!super.end(pack, undo)) return false
            val strokes = pack.viewContext.strokeDataManager
            // The generator's edit and the undo records of the stroke data and executor come
            // first. Only then do the stroke path and the meshes change.
            StrokeMeshGenerator.beginEdit(pack)
            strokes.recordUndoableEdit(pack)
            StrokeMeshExecutor.addUndoEdit(pack)
            // A copy goes to the stroke data, so later changes to line do not reach it.
            strokes.setStrokePath(ArrayList(line))
            StrokeMeshExecutor.generateStrokeMeshes(pack, pack.getStrokeTargets())
            StrokeMeshGenerator.endEdit(pack)
            return true
        }
    }

    /** The checked mesh whose bounds hold [pos], else the one nearest it. */
    private fun targetAt(pack: ActionPack, pos: GVector2) = pack.getStrokeTargets().minByOrNull { entry ->
        val b = entry.mesh().bounds
        // The distance from pos to the nearest place in the bounds is 0 when pos is inside. For
        // bounds x 0..10 and pos x 15, it is 5. Of several meshes at 0, the first in the list
        // wins, and !! needs a non-empty list.
        GVector2(pos.x.coerceIn(b.minX, b.maxX), pos.y.coerceIn(b.minY, b.maxY)).distance(pos)
    }!!

    private fun meshUndo(name: String, mesh: GEditableMesh2) = SimpleUndo(name, mesh).apply {
        addUndoRedoListener {
            mesh.setPositionUpdated()
            mesh.setEdgeUpdated()
        }
    }

    /** Deletes [points] of [mesh] with their edges, and with mirror editing the points at their mirrored places. */
    private fun deletePoints(pack: ActionPack, mesh: GEditableMesh2, points: List<MeshPointRef2>, undo: GroupUndo) {
        // The uids are taken before anything is deleted, while the indices still point at these
        // points.
        val uids = points.map { mesh.points[it.index].pointUid }
        if (MeshSymmetry.isSymmetryActive(pack.meshEditor())) MeshSymmetry.deleteMirroredPoints(points, pack, undo)
        // the mirrored points may have gone first (or been these points), so these are found again by their uid
        val left = mesh.allPointRef.filter { mesh.points[it.index].pointUid in uids }
        if (left.isNotEmpty()) undo += mesh.handler.deletePoints(left, false)
        // The sub-selection is cleared even when no point was left to delete.
        mesh.selection.clearSubSelection()
    }

    private val MOVE = CursorSet(Cursor.MOVE_CURSOR)

    private val LINE_COLOR = CColor(1f, 0.5f, 0f, 1f)
}
