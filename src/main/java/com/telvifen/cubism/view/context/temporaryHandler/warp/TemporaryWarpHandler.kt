/*
 * Wraps a WarpGrid as the binder of a temporary handler and draws that grid over the canvas.
 * Editing goes through the grid itself: it lays itself over the bound points, takes grabs and
 * drags, and moves them. This class picks the cursor by hit-testing the grid and changes the
 * grid's division.
 */
package com.telvifen.cubism.view.context.temporaryHandler.warp

import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.cubism.view.context.temporaryHandler.ABinder
import com.telvifen.cubism.view.context.temporaryHandler.TemporaryHandler
import com.telvifen.cubism.view.context.temporaryHandler.TemporaryHandlerType
import com.telvifen.cursor.CursorSet
import com.telvifen.graphics3d.colormesh.ShapeDrawer
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CColor
import java.awt.Cursor

/**
 * A grid laid over the selected points for the time of an edit: dragging a grid point bends the
 * points of the cells around it.
 */
class TemporaryWarpHandler(val grid: WarpGrid = WarpGrid()) : TemporaryHandler() {
    override val handlerBinder: ABinder get() = grid

    override val type: TemporaryHandlerType get() = TemporaryHandlerType.WARP_HANDLER

    fun getRowCount(): Int = grid.rowCount

    fun getColumnCount(): Int = grid.columnCount

    /** Sets a new [division] and lays the grid over the selection again. */
    fun changeDivision(context: ActionContext2, division: WarpGrid.Division) {
        // Bind must follow divide. Divide changes only the counts, while point() would index the
        // old point list with the new column count until onBind lays out (rowCount + 1) x
        // (columnCount + 1) points again.
        grid.divide(division)
        grid.bind(context)
        context.requestRedraw()
    }

    /**
     * The crosshair shows exactly where a press would grab a grid point, since grab uses the same
     * hitPoint test.
     */
    override fun getCursor(point: GVector2, actionContext: ActionContext2): CursorSet =
        if (grid.hitPoint(point, actionContext.hitRadius) != null) CROSS else DEFAULT

    override fun draw(scale: Float, shapeDrawer: ShapeDrawer, active: Boolean) {
        val color = if (active) ACTIVE else IDLE
        // The inclusive ranges visit every grid point. Each point draws only its right and lower
        // edge when that neighbour exists, so every edge is drawn once: a 2 x 2 grid gives 9
        // points and 12 lines.
        for (row in 0..grid.rowCount) {
            for (column in 0..grid.columnCount) {
                val p = grid.point(row, column)
                if (column < grid.columnCount) shapeDrawer.drawLine2D(p, grid.point(row, column + 1), color, 1f)
                if (row < grid.rowCount) shapeDrawer.drawLine2D(p, grid.point(row + 1, column), color, 1f)
                shapeDrawer.drawPoint(p.x, p.y, 0f, color, POINT_SIZE)
            }
        }
    }

    private companion object {
        val ACTIVE = CColor(1f, 0.5f, 0f, 1f)
        val IDLE = CColor(1f, 0.5f, 0f, TemporaryHandler.alpha)
        const val POINT_SIZE = 6f
        val CROSS = CursorSet(Cursor.CROSSHAIR_CURSOR)
        val DEFAULT = CursorSet(Cursor.DEFAULT_CURSOR)
    }
}
