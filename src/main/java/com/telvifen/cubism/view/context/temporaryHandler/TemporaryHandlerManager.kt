package com.telvifen.cubism.view.context.temporaryHandler

import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.cubism.view.context.temporaryHandler.freeDeform.FreeDeformBinder
import com.telvifen.cubism.view.context.temporaryHandler.freeDeform.FreeDeformHandler
import com.telvifen.cubism.view.context.temporaryHandler.path.PathHandler
import com.telvifen.cubism.view.context.temporaryHandler.warp.TemporaryWarpHandler
import com.telvifen.cubism.view.context.temporaryHandler.warp.WarpGrid
import com.telvifen.cursor.CursorSet
import java.awt.Cursor

/**
 * The temporary handler of a modeling view: at most one at a time, laid over the selection by
 * [start] and taken away by [finish]. While one is there the point drags of the view go to it.
 */
class TemporaryHandlerManager(private val view: CEViewContext_ModelingView) {
    /** The handler over the selection, or null. */
    @get:JvmName("currentHandlerValue")
    var currentHandler: TemporaryHandler? = null
        private set

    /**
     * The property getter is renamed for the JVM so this function can keep the name
     * getCurrentHandler without a signature clash.
     */
    fun getCurrentHandler(): TemporaryHandler? = currentHandler

    fun isActive(): Boolean = currentHandler != null

    /**
     * Same answer as isActive.
     */
    fun hasActiveHandler(): Boolean = isActive()

    /** Puts a handler of [type] over the selection of [context] (replacing the one there). */
    fun start(type: TemporaryHandlerType, context: ActionContext2) {
        // Every handler type, not only the warp one, passes this check; when it fails nothing
        // changes and any current handler stays.
        if (!TemporaryHandlerChecker.canCreateWarpHandler(context)) return
        createHandler(type, context)
    }

    /** Makes the handler of [type] and lays it over the selection of [context]. */
    fun createHandler(type: TemporaryHandlerType, context: ActionContext2): TemporaryHandler {
        // Runs while currentHandler still holds the old handler, since its entities are found
        // through it; after the assignment they would stay on the canvas.
        removeEntities()
        val handler = when (type) {
            TemporaryHandlerType.PATH_HANDLER -> PathHandler()
            TemporaryHandlerType.WARP_HANDLER -> TemporaryWarpHandler()
            else -> FreeDeformHandler(context).also {
                it.setType(
                    when (type) {
                        TemporaryHandlerType.SCALE -> FreeDeformBinder.DeformType.Scale
                        TemporaryHandlerType.ROTATE -> FreeDeformBinder.DeformType.Rotate
                        TemporaryHandlerType.PERSPECTIVE -> FreeDeformBinder.DeformType.Perspective
                        TemporaryHandlerType.WARP -> FreeDeformBinder.DeformType.Warp
                        else -> FreeDeformBinder.DeformType.Free
                    }
                )
            }
        }
        // The handler is laid over the selection before it becomes current and its entities go on
        // the canvas.
        handler.start(context)
        currentHandler = handler
        handler.getEntities().forEach { view.sceneGraph.objectsOnCanvas.children.add(it) }
        view.repaintCanvas()
        // Updated after currentHandler is set.
        view.completePack.updateToolPalette()
        return handler
    }

    /** Lays the current handler over the selection again (after the selection changed). */
    fun update() {
        // Without a handler, or when the action pack is not an ActionContext2, nothing happens.
        val handler = currentHandler ?: return
        (view.createActionPack(null, null) as? ActionContext2)?.let { handler.start(it) }
    }

    /** Takes the handler away; the points stay where it left them. */
    fun finish(context: ActionContext2) = finish(context.completePack)

    fun finish(pack: CECompletePack) {
        // Finishing with no handler skips the repaint and the palette update.
        if (currentHandler == null) return
        // Must come before currentHandler is cleared, because the entities are found through it.
        removeEntities()
        currentHandler = null
        pack.repaintCanvas()
        pack.updateToolPalette()
    }

    /** Changes the division of the warp handler. */
    fun changeDivision(context: ActionContext2, division: WarpGrid.Division) {
        (currentHandler as? TemporaryWarpHandler)?.changeDivision(context, division)
        // The palette is updated even when the current handler is not a warp handler.
        view.completePack.updateToolPalette()
    }

    /** Whether the point drags of [context] go to the handler. */
    fun canHandle(context: ActionContext2): Boolean = currentHandler != null && context.editMode() != null

    /** The cursor of the handler at the pointer of [context]. */
    fun cursorFor(context: ActionContext2): CursorSet =
        currentHandler?.getCursor(context.canvasPosition, context) ?: DEFAULT

    private fun removeEntities() {
        currentHandler?.getEntities()?.forEach { view.sceneGraph.objectsOnCanvas.children.remove(it) }
    }

    private companion object {
        /**
         * One cursor set shared by every manager.
         */
        val DEFAULT = CursorSet(Cursor.DEFAULT_CURSOR)
    }
}
