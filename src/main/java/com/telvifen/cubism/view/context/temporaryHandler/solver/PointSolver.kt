/*
 * Common form of the quad solvers: weights fixed at creation, then solve places the point on any
 * four corners.
 */
package com.telvifen.cubism.view.context.temporaryHandler.solver

import com.telvifen.graphics3d.type.GVector2

interface PointSolver {
    /**
     * 当参数超出有效范围或无法计算时返回true。
     */
    fun isValid(): Boolean

    fun solve(
        point0: GVector2,
        point1: GVector2,
        point2: GVector2,
        point3: GVector2,
    ): GVector2
}
