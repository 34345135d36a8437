package com.telvifen.cubism.view.context.temporaryHandler

import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.cursor.CursorSet
import com.telvifen.graphics3d.colormesh.ShapeDrawer
import com.telvifen.graphics3d.type.GVector2

/**
 * Callbacks for a temporary handler; the press, drag and release calls receive the same context.
 */
interface TemporaryHandler {
    fun getHandlerType(): TemporaryHandlerType

    fun onPress(position: GVector2, context: ActionContext2)

    fun onDrag(position: GVector2, context: ActionContext2)

    fun onRelease(position: GVector2, context: ActionContext2)

    fun start(context: ActionContext2)

    /**
     * Receives the four corner points to adjust for the handler's own use.
     */
    fun applyAdjustment(
        context: ActionContext2,
        point0: GVector2,
        point1: GVector2,
        point2: GVector2,
        point3: GVector2,
    )

    fun draw(view: CEViewContext_ModelingView)

    fun render(
        deltaTime: Float,
        drawer: ShapeDrawer,
        isActive: Boolean,
    )

    /**
     * Returns the cursor to show for the given position.
     */
    fun hitTest(
        position: GVector2,
        context: ActionContext2,
    ): CursorSet
}
