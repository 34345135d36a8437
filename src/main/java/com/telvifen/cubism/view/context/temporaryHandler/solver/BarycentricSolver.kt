/*
 * Holds the three barycentric weights of a point in a triangle and applies them to other
 * triangles. The factory computes the weights once, blend maps them onto any three vertices, and
 * isOutside and isIllegal report where the point lay and whether the weights exist.
 */
package com.telvifen.cubism.view.context.temporaryHandler.solver

import com.telvifen.graphics3d.type.GVector2

class BarycentricSolver(
    private val weight0: Float,
    private val weight1: Float,
    private val weight2: Float,
    private val illegal: Boolean,
) {
    fun isIllegal(): Boolean {
        return illegal
    }

    /**
     * A weight of exactly 0 or 1 still counts as inside, so a point on an edge or vertex is not
     * outside.
     */
    fun isOutside(): Boolean {
        if ((this.weight0 < 0.0f) || (this.weight0 > 1.0f)) {
            return true
        }
        if ((this.weight1 < 0.0f) || (this.weight1 > 1.0f)) return true
        if ((this.weight2 < 0.0f) || (this.weight2 > 1.0f)) return true

        return false
    }

    /**
     * Weighted sum with no renormalising: weights (0.2, 0.3, 0.5) on (0,0), (10,0), (0,10) give
     * (3, 5).
     */
    fun blend(
        point0: GVector2,
        point1: GVector2,
        point2: GVector2,
    ): GVector2 {
        val v1 =
            point0.times(this.weight0)
        val v2 =
            point1.times(this.weight1)
        val v3 =
            point2.times(this.weight2)
        return v1.plus(v2).plus(v3)
    }

    companion object BarycentricFactory {
        /**
         * 创建一个BarycentricSolver实例。
         * @param point0 需要评估的点
         * @param point1 第一个顶点
         * @param point2 第二个顶点
         * @param point3 第三个顶点
         * @return BarycentricSolver实例
         */
        fun create(
            point0: GVector2,
            point1: GVector2,
            point2: GVector2,
            point3: GVector2,
        ): BarycentricSolver {
            val bComponent =
                GVector2.Companion.computeBarycentric(
                    point0.x,
                    point0.y,
                    point1,
                    point2,
                    point3,
                    null
                )
            // Without weights the solver is flagged illegal and falls back to (1, 0, 0), so blend
            // returns its first vertex unchanged.
            if (bComponent == null) {
                return BarycentricSolver(
                    1.0f,
                    0.0f,
                    0.0f,
                    true
                )
            }
            val bVar = bComponent[0]
            val bVar2 = bComponent[1]
            val bVar3 = bComponent[2]
            return BarycentricSolver(
                bVar,
                bVar2,
                bVar3,
                false
            )
        }
    }
}
