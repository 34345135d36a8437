package com.telvifen.cubism.view.context.action.action_meshEditor

import com.telvifen.cubism.view.context.action.ActionDefinition
import com.telvifen.cubism.view.context.action.ContextAction
import com.telvifen.cubism.view.context.actionManager.AbstractActionOption
import com.telvifen.cubism.view.context.actionManager.ActionCategory
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionPack
import com.telvifen.cubism.view.context.actionManager.ActionProvider
import com.telvifen.cubism.view.context.actionManager.SelectionGroupAction
import com.telvifen.cursor.CursorSet
import com.telvifen.graphics3d.editableMesh.GEditableMesh2
import com.telvifen.graphics3d.editableMesh.MeshPointRef2
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.undo.SimpleUndo
import java.awt.Cursor

/**
 * The point actions of the mesh editor view: a press near a point of a checked mesh selects it
 * (Shift adds it to the selection) and dragging moves the selected points of the checked meshes.
 */
object MeshEditorActions : ContextAction {
    override fun providers() = listOf(PointDragProvider)

    object PointDragProvider : ActionProvider<ActionPack> {
        override val shortcuts = listOf(ActionDefinition(ActionCategory.pointDrag(), "(Shift)+MouseLeft"))

        override fun createAction(context: ActionPack, definition: ActionDefinition, fromShortcut: Boolean): AbstractActionOption? {
            if (context.meshEditor() == null) return reject("No Mesh Editor")
            val pos = context.canvasPosition
            val nearest = context.getStrokeTargets()
                .flatMap { it.mesh().allPointRef }
                .minByOrNull { it.pos.distance(pos) }
                ?: return reject("No Point")
            val distance = nearest.pos.distance(pos)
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
                    if (!selector.isSelected(point)) selector.select(point, pack.isShiftDown)
                    val undo = editor.beginEdit("Move Points")
                    undo.addSelectionEdit()
                    meshes.forEach { undo += SimpleUndo("Move Points", it).apply { addUndoRedoListener { _ -> it.setPositionUpdated() } } }
                }
                pack.isDrag -> {
                    val delta = pack.moveDelta
                    for (mesh in meshes) move(mesh, delta.x, delta.y)
                }
                pack.isEnd -> {
                    editor.endEditDefault { editor.selector.boundingBox.setDirty() }
                }
            }
            pack.redraw()
        }

        private fun move(mesh: GEditableMesh2, dx: Float, dy: Float) {
            for (ref in mesh.selection.pointSelector.selectedPoints) {
                val r = ref as? MeshPointRef2 ?: continue
                r.moveToOnLocal(GVector2(r.pos.x + dx, r.pos.y + dy), 1f)
            }
        }
    }

    private val MOVE = CursorSet(Cursor.MOVE_CURSOR)
}
