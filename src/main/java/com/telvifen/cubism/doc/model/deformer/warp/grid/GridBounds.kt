/*
 * Computes the overall bounds of a cell array and tests points against a rectangle grown by a
 * margin.
 */
package com.telvifen.cubism.doc.model.deformer.warp.grid

import com.telvifen.graphics3d.type.GRectF

/**
 * 그리드의 범위를 지정하는 유틸리티 객체.
 */
object GridBounds
{
    private const val DEFAULT_MARGIN = 4.0f

    private val DEFAULT_ROWS = STEP
    private val DEFAULT_COLUMNS = MIN_STEP

    private const val DIVISIONS = 2

    private const val STEP = 1
    private const val MIN_STEP = 1

    /**
     * 그리드의 범위를 모든 셀의 합집합으로한다.
     */
    fun unionBounds(srcCells: Array<Array<GridCell>>): GRectF
    {
        var cells = srcCells
        val cwidth = cells.size
        val cheight = cells[0].size

        var bounds : GRectF? = null

        for (cy in 0 until cheight)
        {
            for (cx in 0 until cwidth)
            {
                // Cells are indexed [x][y], so the outer array is the horizontal axis and must not
                // be empty.
                val b = cells[cx][cy].boundsRect

                if (null != b)
                {
                    if (null == bounds)
                    {
                        // A new GRectF is set from the first bounds found, so union never grows a
                        // cell's own rect object.
                        bounds = GRectF()
                        bounds.setRect(b)
                    }
                    else
                    {
                        bounds.union(b)
                    }
                }
            }
        }

        // Throws NullPointerException when no cell has bounds.
        return bounds!!
    }

    /**
     * [x,y] 의 좌표가 rect 안에 [margin] 안에 있는가.
     */
    fun containsPoint(rect: GRectF, x: Float, y: Float, margin: Float)
            = rect.x - margin < x && x < rect.x + rect.width + margin
            && rect.y - margin < y && y < rect.y + rect.height + margin
}
