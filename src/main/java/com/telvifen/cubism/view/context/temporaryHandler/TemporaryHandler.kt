package com.telvifen.cubism.view.context.temporaryHandler

import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.cursor.CursorSet
import com.telvifen.graphics3d.colormesh.ShapeDrawer
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.type.GVector2

/**
 * A handler laid over the selection for the time of an edit (scale, rotate, free deform,
 * perspective, warp, path). Its handles are the [handlerBinder], which carries the selected points
 * along: a press grabs a handle and opens the edit, dragging moves the handle and the points, the
 * release records the edit. The press, drag and release calls receive the same context.
 */
abstract class TemporaryHandler {
    /** The handles and the points bound to them. */
    abstract val handlerBinder: ABinder

    abstract val type: TemporaryHandlerType

    /** Whether a handle is grabbed: the handler is being dragged. */
    var grabbed = false
        private set

    fun getHandlerType(): TemporaryHandlerType = type

    /** The cursor to show at [point]. */
    abstract fun getCursor(point: GVector2, actionContext: ActionContext2): CursorSet

    /** Draws the handles; [scale] is the size of a view pixel on the canvas. */
    abstract fun draw(scale: Float, shapeDrawer: ShapeDrawer, active: Boolean)

    /** Entities the handler puts into the scene (beside what [draw] draws). */
    open fun getEntities(): List<GEntity> = emptyList()

    /** Lays the handles over the selection of [context]. */
    open fun start(context: ActionContext2) {
        handlerBinder.bind(context)
    }

    /** The press of a drag at [position]: the same as [onPress]. */
    fun start(position: GVector2, context: ActionContext2) = onPress(position, context)

    /** Grabs the handle at [position] and opens the edit of the selected objects' keyforms. */
    open fun onPress(position: GVector2, context: ActionContext2) {
        grabbed = handlerBinder.grab(position, context.hitRadius, context)
        if (!grabbed) return
        val undo = context.beginUndo("Temporary Handler")
        context.getControllablesForUndo().forEach { undo += it.source.handler.createUndo_forKeyformEdit() }
    }

    open fun onDrag(position: GVector2, context: ActionContext2) {
        if (!grabbed) return
        handlerBinder.drag(position, context)
        handlerBinder.apply()
        context.model.parameterSet.setUpdated()
        context.requestRedraw()
    }

    open fun onRelease(position: GVector2, context: ActionContext2) {
        if (!grabbed) return
        grabbed = false
        context.commit()
        context.selector?.boundingBox?.setDirty()
        context.requestUpdate()
    }

    /**
     * Lays the handles over the quad [point0]..[point3] (top left, top right, bottom right,
     * bottom left) and moves the points with them.
     */
    open fun applyAdjustment(context: ActionContext2, point0: GVector2, point1: GVector2, point2: GVector2, point3: GVector2) {
        handlerBinder.adjust(point0, point1, point2, point3)
        handlerBinder.apply()
        context.requestRedraw()
    }

    /** The cursor to show at [position]: the same as [getCursor]. */
    fun hitTest(position: GVector2, context: ActionContext2): CursorSet = getCursor(position, context)

    /** Draws the handles in [view]. */
    fun render(view: CEViewContext_ModelingView, drawer: ShapeDrawer, isActive: Boolean) =
        draw(view.cameraManager.scaleComponentToDocument, drawer, isActive)

    companion object {
        /** Opacity of the handles while the handler is not being dragged. */
        const val alpha = 0.5f
    }
}
