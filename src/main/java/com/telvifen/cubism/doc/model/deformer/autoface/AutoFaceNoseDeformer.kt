/*
 * Computes horizontal-only offsets for the nose bend. It reads the nose warp grid at cell (1,1)
 * and resamples it to 6x6. Target x positions are placed around the grid's middle, shifted by the
 * weighted primary value and tilted per row by the secondary value. Current x is then subtracted.
 * buildWeightCurve spreads the bend across columns.
 */
package com.telvifen.cubism.doc.model.deformer.autoface

/**
 * 鼻部分的弯曲变形器。
 */
class AutoFaceNoseDeformer(target: FacePart, context: FaceContext, sourcePoints: AutoFaceLayout, availableAxes: Boolean, referenceHints: List<Float>, startIndex: Int, mappedIndex: Int) : BaseFacePart(target, context, sourcePoints, availableAxes, mappedIndex) {
    override val pointCount: Int = 0

    private val offsets: List<Float> = sliceCell(availableAxes, referenceHints, startIndex, mappedIndex)

    /**
     * 获取所有顶点的坐标
     *
     * @return 坐标数组
     */
    override val rawPoints: List<Float>?
        get() {
            val form = layout.getWarpForm(FacePart.NOSE, Pair(1, 1)) ?: return null
            val (rows, columns) = layout.getGridSize(target) ?: return null
            val positions = form.getAllPointRefEx(layout.model)
                    .map { it.getPosOnCanvas() }
            // 展开为坐标列表，必要时重采样为 6x6
            val points = GridOrder.toOrderedList(positions).let { if (rows == 6 && columns == 6) it else GridOrder.resample(it, rows, columns, 6, 6) }
            // 没有该部分的坐标就不变形
            val pupil = layout.points[target] ?: return null
            val primaryValue = context.primaryValue
            val direction = cell.first - 1
            // cell.first of 1 yields all-zero offsets; 0 gives direction -1 and 2 gives 1.
            if (direction == 0) return MutableList(72) { 0.0F }
            val angleZ = context.secondaryValue
            // 相当于面部中心。
            val a2 = (points[40] + points[42]) / 2
            val a3 = direction * 0.35F * computeWeight(primaryValue) * layout.scale
            val a4 = direction * 0.0075F * angleZ * layout.scale
            val b3 = a2 + a3 - a4
            // 各列的弯曲权重
            val d2 = buildWeightCurve(points[0] > points[2])
            // Subtracting the mean of the two middle curve weights centres the spread: with a
            // linear curve, column i sits at direction*pupil.x*(d2[i]-0.5) from b3.
            val b4 = b3 - direction * pupil.x * (d2[2] + d2[3]) / 2
            val result = MutableList(72) { 0.0F }
            // 各顶点处理
            repeat(6 /* 行 */) { j ->
                val b0 = b4 + a4 * weights[j]
                // Only x entries are written; every y offset stays 0.
                repeat(6 /* 列 */) { i ->
                    result[(j * 6 + i) * 2] = b0 + direction * pupil.x * d2[i] - points[(j * 6 + i) * 2]
                }
            }
            return result
        }

    /**
     * 计算曲线权。
     *
     * @param isLeft 是否反转顺序
     * @return 权重表
     */
    private fun buildWeightCurve(isLeft: Boolean): List<Float> {
        val initWeight = 0.2F

        val angleZ = context.secondaryValue
        val deltaWeight = 0.000875F * angleZ
        // 初期重
        val weights = mutableListOf(0.0F)
        // 中间值
        for (i in 1 until 5) {
            // With angleZ 0 this gives 0, 0.2, 0.4, 0.6, 0.8, then 1.0; a positive angleZ widens
            // the early steps and narrows the later ones.
            weights += weights.last() + initWeight - deltaWeight * (i - 3)
        }
        weights += 1.0F
        // 按格子位置反转
        when (cell.first) {
            // When cell.first is 0 and the grid is flipped, both reversals apply and cancel.
            0 -> weights.reverse()
        }
        // 网格左右翻转时反转
        if (isLeft) {
            weights.reverse()
        }
        return weights
    }

    companion object {
        /**
         * 权重
         */
        private val weights = listOf(0.0F, 0.07F, 0.36F, 1.0F, 0.3F, -0.5F)
    }
}
