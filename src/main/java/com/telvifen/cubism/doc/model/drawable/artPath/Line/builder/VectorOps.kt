/*
 * Provides element-wise float arithmetic over half-open list ranges, extraction of x or y from a
 * range of GVector2 values, a matrix product that returns two-entry rows, and conversion of such
 * rows to GVector2. The four arithmetic helpers all route through applyOperator with a fixed
 * Operator, and the rows from multiplyMatrix have the shape toVectors expects.
 */
package com.telvifen.cubism.doc.model.drawable.artPath.Line.builder

import com.telvifen.graphics3d.type.GVector2

object VectorOps {
    enum class Operator {
        PLUS, MINUS, DIV, TIMES
    }

    /**
     * Slices [uLeft, uRight) and [vLeft, vRight), and zip stops at the shorter slice; for example,
     * u [1, 2, 3] and v [10, 20] with PLUS give [11, 22]. Out-of-range bounds make slice throw,
     * and DIV by zero yields Infinity or NaN instead of throwing.
     */
    fun applyOperator(
            op: Operator,
            arrUL: ArrayList<Float>, uLeft: Int, uRight: Int,
            arrVL: ArrayList<Float>, vLeft: Int, vRight: Int
    ): ArrayList<Float> {
        val parts = ArrayList<Float>()
        val slU = arrUL.slice(uLeft until uRight)
        val slV = arrVL.slice(vLeft until vRight)
        for (pair in slU.zip(slV)) {
            when (op) {
                Operator.PLUS -> parts.add(pair.first + pair.second)
                Operator.MINUS -> parts.add(pair.first - pair.second)
                Operator.DIV -> parts.add(pair.first / pair.second)
                Operator.TIMES -> parts.add(pair.first * pair.second)
            }
        }
        return parts
    }

    /**
     * The defaulted range parameters sit before arrV, so a caller who skips them must pass arrV by
     * name.
     */
    fun add(
            arrU: ArrayList<Float>, lU: Int = 0, rU: Int = arrU.size,
            arrV: ArrayList<Float>, lV: Int = 0, rV: Int = arrV.size
    ): ArrayList<Float> {
        return applyOperator(VectorOps.Operator.PLUS, arrU, lU, rU, arrV, lV, rV)
    }

    fun subtract(
            arrU: ArrayList<Float>, lU: Int = 0, rU: Int = arrU.size,
            arrV: ArrayList<Float>, lV: Int = 0, rV: Int = arrV.size
    ): ArrayList<Float> {
        return applyOperator(VectorOps.Operator.MINUS, arrU, lU, rU, arrV, lV, rV)
    }

    fun divide(
            arrU: ArrayList<Float>, lU: Int = 0, rU: Int = arrU.size,
            arrV: ArrayList<Float>, lV: Int = 0, rV: Int = arrV.size
    ): ArrayList<Float> {
        return applyOperator(VectorOps.Operator.DIV, arrU, lU, rU, arrV, lV, rV)
    }

    fun multiply(
            arrU: ArrayList<Float>, lU: Int = 0, rU: Int = arrU.size,
            arrV: ArrayList<Float>, lV: Int = 0, rV: Int = arrV.size
    ): ArrayList<Float> {
        return applyOperator(VectorOps.Operator.TIMES, arrU, lU, rU, arrV, lV, rV)
    }

    /**
     * Reads the range [first, last); a selector of 0 takes x, 1 takes y, and any other value
     * throws.
     */
    fun extractComponent(
            arrLines: ArrayList<GVector2>,
            first: Int,
            last: Int,
            int_x: Int
    ): ArrayList<Float> {
        val arr = ArrayList<Float>()
        for (vec in arrLines.slice(first until last)) {
            when (int_x) {
                0 -> arr.add(vec.x)
                1 -> arr.add(vec.y)
                else -> throw IllegalStateException("illegal_state : ")
            }
        }
        return arr
    }

    /**
     * Row j of arrU is dotted with each column of arrV, summing k from m2 - 1 down to 0. Column 0
     * fills x and every later column overwrites y, so n2 = 1 leaves y at 0. For example, row [1,
     * 2] with [[3, 4], [5, 6]] gives [13, 16].
     */
    fun multiplyMatrix(
            arrU: ArrayList<ArrayList<Float>>, m1: Int, n1: Int,
            arrV: ArrayList<ArrayList<Float>>, m2: Int, n2: Int
    ): ArrayList<ArrayList<Float>> {
        val arrOut = ArrayList<ArrayList<Float>>()
        for (j in 0 until m1) {
            var valX = 0f
            var valY = 0f
            for (t in 0 until n2) {
                var v = 0f
                for (k in m2 - 1 downTo 0) {

                    v += arrV[k][t] * arrU[j][k]
                }
                if (t == 0) {
                    valX = v
                } else {
                    valY = v
                }
            }
            val arrRow = ArrayList<Float>().apply { add(valX);add(valY) }
            arrOut.add(arrRow)
        }
        return arrOut
    }


    /**
     * Each row must hold exactly two entries, which is checked only when assertions are enabled.
     */
    fun toVectors(arrPointsI: ArrayList<ArrayList<Float>>): ArrayList<GVector2> {
        val arrPoints = ArrayList<GVector2>()
        for (arrRow in arrPointsI.iterator()) {
            assert(arrRow.size == 2)
            arrPoints.add(GVector2(arrRow[0], arrRow[1]))
        }
        return arrPoints
    }
}
