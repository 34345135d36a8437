/*
 * Builds angle-Y offsets for target as a 6x6 grid of x,y pairs from the cell row and the context's
 * two values. Every point shifts vertically by a weighted amount, and the grid bends horizontally
 * in opposite directions above and below its middle.
 */
package com.telvifen.cubism.doc.model.deformer.autoface

import kotlin.math.abs

/**
 * 角度Y 变形器。
 */
class AutoFaceAngleYDeformer(target: FacePart, context: FaceContext, sourcePoints: AutoFaceLayout,
                            availableAxes: Boolean, referenceHints: List<Float>, startIndex: Int, mappedIndex: Int) : BaseFacePart(target, context, sourcePoints,
        availableAxes, mappedIndex) {

    override val pointCount: Int = 0

    /**
     * 偏差值。
     */
    private val offsets: List<Float> = sliceCell(availableAxes, referenceHints,startIndex,mappedIndex)

    /**
     * 获取所有顶点坐标的数组。
     *
     * @return 坐标数组
     */
    override val rawPoints: List<Float>?
        get() {
            val pupil = layout.points[target] ?: return null
            val primaryValue = context.primaryValue
            // cell.second of 1 gives y = 0, so b0 and r are zero and every offset is 0.
            val y = cell.second - 1
            val angleX = context.secondaryValue
            // 水平中线和权重有关。
            val b0 = -y * 0.2F * computeWeight(primaryValue) * layout.scale
            // 垂直半径
            val h = 2.5F
            // 水平半径
            val w = 2.5F
            val r = -y * pupil.y * angleX
            // 水平方向的偏移系数
            val dx = r * 0.0016F
            // 垂直方向的偏移系数
            val dy = r * 0.01F
            return MutableList(72) { 0.0F }.also { result ->
                repeat(6 /* 行 */) { j ->
                    repeat(6 /* 列 */) { i ->
                        val x = (i - w) / w
                        // x runs from -1 at i=0 to 1 at i=5; h - j is 2.5 on row 0 and -2.5 on row
                        // 5, so the bend reverses between rows 2 and 3.
                        result[(j * 6 + i) * 2] = dx * x * (h - j)
                        result[(j * 6 + i) * 2 + 1] = b0 - dy * abs(x)
                    }
                }
            }
        }

    companion object
}
