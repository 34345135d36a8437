/*
 * Builds a warp grid from one Bezier cell. createBoxes samples the curves p00 to p01 and p10 to
 * p11 row by row, joins each pair of samples with a cubic, and cuts the strips into CBox quads
 * indexed [along row][row]. createGrid then has subdivideGrid nest them into CompositeGrid nodes
 * with single boxes at the leaves.
 */
package com.telvifen.cubism.doc.model.deformer.warp.bezier

import com.telvifen.cubism.doc.model.deformer.warp.grid.ICGrid
import com.telvifen.cubism.doc.model.deformer.warp.grid.boxGrid.CBox
import com.telvifen.cubism.doc.model.deformer.warp.grid.compositeGrid.CompositeGrid
import com.telvifen.graphics3d.type.GCubicCurve
import com.telvifen.graphics3d.type.GVector2

/**
 * 베지어 셀로부터 변형 그리드를 생성하는 유틸리티 객체.
 */
object BezierGridBuilder
{
    private var EPSILON_FINE = 0.005

    private var EPSILON_NORMAL = 0.01

    private var EPSILON_COARSE = 0.02

    private var MAX_ITERATIONS = 10

    /** 초기값은 [EPSILON_NORMAL]. */
    private var defaultEpsilon = EPSILON_NORMAL

    private val SAMPLES_HIGH = (1 shl 2) + 1
    private val SAMPLES_MEDIUM = 4
    private val SAMPLES_LOW = 3
    private val SAMPLES_MIN = 2

    // One shared placeholder fills new arrays, and createBoxes and subdivideGrid overwrite every
    // slot before returning them.
    private val EMPTY_BOX = CBox()

    /**
     * 주어진 그리드 셀와 밀도로 그리드를 구축한다.
     */
    fun createGrid(cell: BezierCell, countX: Int, countY: Int): ICGrid
    {
        val boxsArray = createBoxes(cell, countX, countY)
        // Needs countX of at least one, because the column count is read from the first inner
        // array; a 1 by 1 request returns a bare CBox.
        return subdivideGrid(boxsArray, 0, 0, boxsArray.size, boxsArray[0].size)
    }

    /**
     * 재귀적으로 그리드를 분할하거나 반환한다.
     */
    private fun subdivideGrid(boxs: Array<Array<CBox>>, ox: Int, oy: Int, rcount: Int, ccount: Int): ICGrid
    {
        when
        {
            rcount == 1 && ccount == 1 ->
            {
                // (이 경우 rcount 과 ccount 은 모두 1)
                // 그리드는 분할할 수 없다.
                return boxs[ox][oy]
            }
            else ->
            {
                // Each axis is halved, or kept when only one cell remains; for example 4 by 2
                // boxes gives 2 by 1 children at offsets (0,0), (2,0), (0,1) and (2,1).
                val xsmp = maxOf(1, rcount / 2)
                val ysmp = maxOf(1, ccount / 2)
                val divX = if (rcount == 1) 1 else 2
                val divY = if (ccount == 1) 1 else 2

                // 그리드를 여러개로 분할한다.
                val array = Array(divX) 
                {
                    Array<ICGrid>(divY) { EMPTY_BOX }
                }

                for (y in 0 until divY)
                {
                    for (x in 0 until divX)
                    {
                        array[x][y] = subdivideGrid(boxs, ox + x * xsmp, oy + y * ysmp, xsmp, ysmp)
                    }
                }
                return CompositeGrid(array)
            }
        }

    }

    /**
     * 셀을 [rcount] x [ccount] 개의 박스로 나눈 배열을 만든다.
     */
    fun createBoxes(cell: BezierCell, rcount: Int, ccount: Int): Array<Array<CBox>>
    {
        val boxs = Array(rcount) 
        {
            Array(ccount) { EMPTY_BOX }
        }

        // These anchor spans are reference widths at both ends of the side curves, and each row's
        // width is measured against their linear blend.
        val minWidth = cell.p00.anchor.distance(cell.p10.anchor)
        val maxWidth = cell.p01.anchor.distance(cell.p11.anchor)
        // Corner tangents from each anchor and its ce or cw handle are blended down the rows to
        // place the inner control points.
        val dir00 = GVector2(cell.p00.anchor!!, cell.p00.ce!!)
        val dir01 = GVector2(cell.p01.anchor!!, cell.p01.ce!!)
        val dir10 = GVector2(cell.p10.anchor!!, cell.p10.cw!!)
        val dir11 = GVector2(cell.p11.anchor!!, cell.p11.cw!!)

        var topLeft = GCubicCurve.pointAt(cell.p00.anchor!!, cell.p00.cs!!, cell.p01.cn!!, cell.p01.anchor!!, 0.0f)
        var topRight = GCubicCurve.pointAt(cell.p10.anchor!!, cell.p10.cs!!, cell.p11.cn!!, cell.p11.anchor!!, 0.0f)

        for (j in 0 until ccount)
        {
            val u1 = j.toFloat() / ccount
            val v2 = (j + 1).toFloat() / ccount

            val cyleft = GCubicCurve.pointAt(cell.p00.anchor!!, cell.p00.cs!!, cell.p01.cn!!, cell.p01.anchor!!, v2)
            val cyright = GCubicCurve.pointAt(cell.p10.anchor!!, cell.p10.cs!!, cell.p11.cn!!, cell.p11.anchor!!, v2)

            val w1 = topLeft.distance(topRight)
            val w2 = cyleft.distance(cyright)

            // Handles scale with the row's measured width over the blended reference; with
            // references 10 and 20 at u1 0.5 the divisor is 15, so width 30 doubles them.
            val width1 = w1 / (minWidth * (1 - u1) + maxWidth * u1)
            val width2 = w2 / (minWidth * (1 - v2) + maxWidth * v2)

            // Each row edge becomes a cubic between its two side points, with control points
            // offset from the ends by the scaled tangents.
            val top = dir00.interpolate(dir01, u1).times(width1).plus(topLeft)
            val btm = dir00.interpolate(dir01, v2).times(width2).plus(cyleft)
            val right = dir10.interpolate(dir11, u1).times(width1).plus(topRight)
            val right2 = dir10.interpolate(dir11, v2).times(width2).plus(cyright)

            var prev = GCubicCurve.pointAt(topLeft, top, right, topRight, 0.0f)
            var prev2 = GCubicCurve.pointAt(cyleft, btm, right2, cyright, 0.0f)

            for (i in 0 until rcount)
            {
                val u2 = (i + 1).toFloat() / rcount
                val curve1 = GCubicCurve.pointAt(topLeft, top, right, topRight, u2)
                val curve2 = GCubicCurve.pointAt(cyleft, btm, right2, cyright, u2)
                // Corners are upper start, upper end, lower start and lower end, and reusing prev
                // and prev2 makes neighbouring boxes share corners.
                val box = CBox(prev, curve1, prev2, curve2)

                boxs[i][j] = box
                prev = curve1
                prev2 = curve2
            }

            // This row's lower edge becomes the next row's upper edge, so rows meet without gaps.
            topLeft = cyleft
            topRight = cyright
        }

        return boxs
    }
}
