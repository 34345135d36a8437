package com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlGroup

import com.telvifen.cubism.doc.animation.paramCtrl.ParamCtrlRef
import com.telvifen.cubism.view.context.actionManager.MovieTrackActionManager
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.SimpleUndo

/**
 * Dragging the selected marker points across their art meshes: each point follows the cursor and
 * stays on its mesh; the whole drag is one undo step.
 */
object PointDragHelper {
    /** Undo of every dragged point, made when the drag began; null while no drag runs. */
    private var undos: List<ACUndoable>? = null

    fun isDragging(): Boolean = undos != null

    /** Moves the selected points to the cursor (the first call begins the drag). */
    fun drag(manager: MovieTrackActionManager) {
        val refs = manager.selector.selectedPoints.filterIsInstance<ParamCtrlRef>()
        if (refs.isEmpty()) return
        // The undos are made only on the first call, while the points are still where the drag
        // began. Later calls reuse them.
        if (undos == null) {
            undos = refs.map { SimpleUndo("Move ParamCtrl Point", it.point) }
        }
        for (ref in refs) {
            // The cursor is in canvas coordinates. It is turned into the track's coordinates
            // before the point is moved.
            val local = ref.trackInstance.canvasToTrackMat.transformVector3(manager.mousePos.toVector3()).toVector2()
            ref.moveToOnLocal(local, 1f)
        }
        manager.refreshView()
    }

    /** Ends the drag and records it as one undo step (nothing happens when no drag runs). */
    fun endDrag(manager: MovieTrackActionManager) {
        val done = undos ?: return
        // Cleared before the undo is recorded, so a second endDrag does nothing and the next drag
        // starts anew.
        undos = null
        val undo = manager.beginUndoGroup("Move ParamCtrl Point")
        for (u in done) undo += u
        manager.executeWithUndo(true, false) { manager.refreshView() }
    }
}
