/*
 * Abstract face part that turns a subclass's raw 6x6 point list into values for its own deformer
 * grid. init picks the grid cell from fullLayout and index, which must be 0 or 1. getPoints
 * symmetrizes CENTER parts outside column 1 and mirrors RIGHT parts, then resamples through
 * GridOrder. solver stays null until initSolver runs.
 */
package com.telvifen.cubism.doc.model.deformer.autoface

abstract class BaseFacePart(
    val part: FacePart,
    val context: FaceContext,
    val layout: AutoFaceLayout,
    fullLayout: Boolean,
    index: Int
) : FacePointProvider {
    // Grid cell chosen by fullLayout and index
    val cell: Pair<Int, Int>

    /** The face part this one deforms (same as [part]). */
    val target: FacePart get() = part

    // Symmetrizes the raw points and converts them from a 6x6 grid to the part's grid size
    override fun getPoints(): List<Float>? {
        val raw = rawPoints ?: return null
        val centered = mirrorCenter(raw) ?: return null
        val mirrored = mirrorRight(centered) ?: return null
        val targetGrid = layout.getGridSize(part) ?: return null
        // A list that needs mirroring but lacks 72 values yields null above.
        return if (targetGrid.first == 6 && targetGrid.second == 6) mirrored
        else GridOrder.normalizeGrid(mirrored, 6, 6, targetGrid.first, targetGrid.second)
    }

    // Slices pointCount values from one half of the list; the right side may swap halves
    protected fun sliceCell(flipY: Boolean, grid: List<Float>, gridWidth: Int, gridHeight: Int): List<Float> {
        // With a 144-value grid and gridWidth 0, gridHeight 1 starts at 72; a flipped right part
        // starts at 0 instead.
        val row = if (SideResolver.getSide(part) == Side.RIGHT && flipY) (gridHeight + 1) % 2 else gridHeight
        val offset = gridWidth + row * (grid.size / 2)
        val sliceWidth = pointCount
        return grid.slice(offset until offset + sliceWidth)
    }

    // Linear weight for the given level
    protected fun computeWeight(level: Int): Float {
        // Level 0 gives 0.75, level 10 gives 1.0.
        return (level / 10f + 3f) / 4f
    }

    private fun mirrorCenter(grid: List<Float>): List<Float>? {
        if (SideResolver.getSide(part) != Side.CENTER || cell.second == 1) return grid
        if (grid.size != 72) return null
        val mirrored = MutableList(grid.size) { 0f }
        for (row in 0 until 6) {
            for (col in 0 until 3) {
                // Left x 4 and right x -2 become 3 and -3; y values 1 and 3 both become 2.
                val dx = (grid[(row * 6 + col) * 2] - grid[(row * 6 + 6 - col - 1) * 2]) / 2
                mirrored[(row * 6 + col) * 2] = dx
                mirrored[(row * 6 + 6 - col - 1) * 2] = -dx
                val dy = (grid[(row * 6 + col) * 2 + 1] + grid[(row * 6 + 6 - col - 1) * 2 + 1]) / 2
                mirrored[(row * 6 + col) * 2 + 1] = dy
                mirrored[(row * 6 + 6 - col - 1) * 2 + 1] = dy
            }
        }
        return mirrored
    }

    private fun mirrorRight(grid: List<Float>): List<Float>? {
        if (SideResolver.getSide(part) != Side.RIGHT) return grid
        if (grid.size != 72) return null
        val mirrored = MutableList(grid.size) { 0f }
        for (row in 0 until 6) {
            for (col in 0 until 6) {
                // Each vertex takes its row partner from column 5 - col with x negated.
                mirrored[(row * 6 + col) * 2] = -grid[(row * 6 + 6 - col - 1) * 2]
                mirrored[(row * 6 + col) * 2 + 1] = grid[(row * 6 + 6 - col - 1) * 2 + 1]
            }
        }
        return mirrored
    }

    abstract val pointCount: Int

    abstract val rawPoints: List<Float>?
    protected val solver: PartInitializer? get() = solverInternal
    private var solverInternal: PartInitializer? = null

    init {
        val cells = if (fullLayout) listOf(Pair(0, 1), Pair(2, 1)) else listOf(Pair(1, 0), Pair(1, 2))
        cell = cells[index]
    }

    override fun initSolver(cellKey: FacePart) {
        solverInternal = PartInitializer(layout, cell, cellKey, part)
    }
}
