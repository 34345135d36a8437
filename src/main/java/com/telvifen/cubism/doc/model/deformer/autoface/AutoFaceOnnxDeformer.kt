/*
 * Deforms target from inferred grid positions. The sliced offsets become a FaceGrid whose points
 * are made relative to the average of its four middle points. Those relative values are scaled by
 * the secondary weight. An anchor is then added before everything is multiplied by layout.scale;
 * the anchor comes from the solver, or is the scaled centre when there is no solver.
 */
package com.telvifen.cubism.doc.model.deformer.autoface

import com.telvifen.graphics3d.type.GVector2
import com.telvifen.graphics3d.type.toVector2List

/**
 * 使用推理所得偏移值进行变形的变形器。
 */
class AutoFaceOnnxDeformer(target: FacePart, context: FaceContext,
                            sourcePoints: AutoFaceLayout,
                            availableAxes: Boolean, referenceHints: List<Float>,
                            startIndex: Int, mappedIndex: Int
) : BaseFacePart(target, context, sourcePoints, availableAxes, mappedIndex) {
    override val pointCount: Int = 72
    /**
     * 偏差值。
     */
    val offsets: List<Float> = sliceCell(availableAxes, referenceHints,startIndex,mappedIndex)

    /**
     * Declaration order matters: center is computed before samples, which subtract it from every
     * point.
     */
    final class FaceGrid(inference: List<Float>, row: Int, col: Int) {
        /** Centre. */
        val center = computeCenter(inference, row, col)
        /** 相对偏移 */
        val samples = computeRelativeSamples(inference)

        /**
         * 计算中心附近 2x2 个点的平均坐标
         */
        private fun computeCenter(list: List<Float>, rows: Int, columns: Int): GVector2 {
            val positions = list.toFloatArray().toVector2List(2)
            var centreX = 0F
            var centreY = 0F
            // For a 6x6 grid the four indices are 21, 20, 15 and 14, that is rows 2-3 and columns
            // 2-3.
            repeat(2) { batchY ->
                repeat(2) { batchX ->
                    centreX += positions[columns * (rows / 2 - batchY) + columns / 2 - batchX].x
                    centreY += positions[columns * (rows / 2 - batchY) + columns / 2 - batchX].y
                }
            }
            return GVector2(centreX / 4, centreY / 4)
        }

        /**
         * 计算偏差值。
         *
         * @return 偏差相对值
         */
        private fun computeRelativeSamples(list: List<Float>): List<Float> {
            val positions = list.toFloatArray().toVector2List(2)
            // One output value per input value: each x or y minus the matching centre coordinate.
            return MutableList(list.size) { 0.0F }.also {
                positions.forEachIndexed { index, origin ->
                    it[index * 2] = origin.x - center.x
                    it[index * 2 + 1] = origin.y - center.y
                }
            }
        }
    }

    /**
     * 解析由 AI 取得的坐标列表。是 点列数 (x, y)
     */
    override val rawPoints: List<Float>?
        get() {
            val faceGrid = FaceGrid(offsets, row = 6, col = 6)
            // A null anchor makes rawPoints null.
            val offset = computeAnchor(faceGrid) ?: return null
            return faceGrid.samples
                    // 按权重缩放
                    .map { it * computeWeight(context.secondaryValue)}
                    // offset
                    .let { applyOffsets(offset, it) }
        }

    /**
     * 逆算XY坐标。
     *
     * @param grid 顶点结构
     * @return 基点的偏移
     */
    private fun computeAnchor(grid: FaceGrid): GVector2? {
        // 旋转权重
        val primaryWeight = computeWeight(context.primaryValue)
        // 没有求解器时只缩放中心
        if (solver == null) return GVector2(grid.center.x * primaryWeight, grid.center.y * primaryWeight)
        // With a primary weight of 1 the shift is zero, and only the solver anchor moves the grid.
        val shift = grid.center * (primaryWeight - 1)
        // 求解器给不出锚点就结束
        val anchor = solver?.findAnchor() ?: return null
        // 该部分当前的中心
        val pre = layout.getPartCenter(target, Pair(1, 1)) ?: return null
        // Right-side parts mirror the horizontal anchor offset.
        val k = if (SideResolver.getSide(target) == Side.RIGHT) -1 else 1
        // Dividing by layout.scale undoes the multiplication in applyOffsets: with scale 2 and the
        // anchor 10 units right of pre, base.x is 5 and the points move 10.
        return GVector2(
                k * (anchor.x - pre.x) / layout.scale + shift.x,
                (anchor.y - pre.y) / layout.scale + shift.y
        )
    }

    /**
     * 进行坐标逆算。
     * @param base 锚点坐标
     * @param samples 推定的偏移
     * @return 逆算后的坐标
     */
    private fun applyOffsets(base: GVector2, samples: List<Float>): List<Float> {
        val result = MutableList(samples.size) { 0.0F }
        repeat(samples.size / 2) { k ->
            result[k * 2] = (samples[k * 2] + base.x) * layout.scale
            result[k * 2 + 1] = (samples[k * 2 + 1] + base.y) * layout.scale
        }
        return result
    }
}
