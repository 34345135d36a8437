package com.telvifen.cubism.view.context.temporaryHandler.warp

import com.telvifen.cubism.view.context.actionManager.ActionFormLookup
import com.telvifen.cubism.view.context.temporaryHandler.ABinder
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2

/**
 * The handles of the warp handler: a grid of [rowCount] x [columnCount] cells laid over the bound
 * points. Each point keeps its cell and its place in it, so it follows the four corners of its
 * cell bilinearly.
 */
class WarpGrid(rowCount: Int = 2, columnCount: Int = 2) : ABinder() {
    /** How a division command changes the grid. */
    enum class Division { twiceRow, halfRow, twiceColumn, halfColumn }

    /**
     * Changed only through divide, which has to be followed by bind.
     */
    var rowCount = rowCount
        private set
    var columnCount = columnCount
        private set

    /** The grid points, row by row: (rowCount + 1) x (columnCount + 1). */
    val points = ArrayList<GVector2>()

    /** For each bound point: its cell column, cell row and place (s, t) in the cell. */
    private val places = ArrayList<FloatArray>()

    /**
     * Row by row: with columnCount 2, point(1, 0) is index 3.
     */
    fun point(row: Int, column: Int): GVector2 = points[row * (columnCount + 1) + column]

    override fun onBind(positions: List<GVector2>) {
        val r = if (positions.isEmpty()) GRectF(0f, 0f, 1f, 1f) else GRectF.boundingRect(positions)
        points.clear()
        for (row in 0..rowCount) {
            for (column in 0..columnCount) {
                // Even spacing: minX 0, width 100 and 2 columns give x 0, 50 and 100.
                points += GVector2(r.minX + r.width * column / columnCount, r.minY + r.height * row / rowCount)
            }
        }
        places.clear()
        for (p in positions) {
            val u = if (r.width > 0f) (p.x - r.minX) / r.width * columnCount else 0f
            val v = if (r.height > 0f) (p.y - r.minY) / r.height * rowCount else 0f
            // Clamping puts a point on the right or bottom edge into the last cell with a place of
            // 1: width 100, 2 columns and x 100 give u 2, column 1, s 1.
            val column = u.toInt().coerceIn(0, columnCount - 1)
            val row = v.toInt().coerceIn(0, rowCount - 1)
            // Cell column and row are stored as floats beside the place and turned back with toInt
            // in mapPosition.
            places += floatArrayOf(column.toFloat(), row.toFloat(), u - column, v - row)
        }
    }

    override fun mapPosition(index: Int, original: GVector2): GVector2 {
        val place = places[index]
        val column = place[0].toInt()
        val row = place[1].toInt()
        val top = point(row, column).interpolate(point(row, column + 1), place[2])
        val bottom = point(row + 1, column).interpolate(point(row + 1, column + 1), place[2])
        return top.interpolate(bottom, place[3])
    }

    /**
     * Changes the number of rows or columns by [division] (at least one each); the grid has to be
     * bound again afterwards.
     */
    fun divide(division: Division) {
        when (division) {
            Division.twiceRow -> rowCount *= 2
            // Halving keeps at least one row: 3 becomes 1, and 1 stays 1.
            Division.halfRow -> rowCount = maxOf(1, rowCount / 2)
            Division.twiceColumn -> columnCount *= 2
            Division.halfColumn -> columnCount = maxOf(1, columnCount / 2)
        }
    }

    private var grabbed: Int? = null

    override fun grab(position: GVector2, radius: Float, context: ActionFormLookup): Boolean {
        grabbed = hitPoint(position, radius)
        return grabbed != null
    }

    override fun drag(position: GVector2, context: ActionFormLookup) {
        // Without a grab nothing moves; the grid point is changed in place.
        points[grabbed ?: return].set(position)
    }

    /** Lays the grid evenly over the quad [p0]..[p3] (top left, top right, bottom right, bottom left). */
    override fun adjust(p0: GVector2, p1: GVector2, p2: GVector2, p3: GVector2) {
        // Moves the existing points in place; the places of the bound points stay as they were.
        for (row in 0..rowCount) {
            val t = row.toFloat() / rowCount
            val left = p0.interpolate(p3, t)
            val right = p1.interpolate(p2, t)
            for (column in 0..columnCount) point(row, column).set(left.interpolate(right, column.toFloat() / columnCount))
        }
    }

    /** The index in [points] of the grid point within [radius] of [position], or null. */
    fun hitPoint(position: GVector2, radius: Float): Int? =
        points.indices.filter { points[it].distance(position) <= radius }.minByOrNull { points[it].distance(position) }
}
