/*
 * Maps a point from one quad onto a reshaped quad by splitting the quad along both diagonals and
 * averaging the two triangle results. The builder takes the point and the four original corners
 * and picks, for each diagonal, a triangle holding the point. solve then gets the four new corners
 * in the same order, so each weight set is blended on the matching triangle.
 */
package com.telvifen.cubism.view.context.temporaryHandler.solver

import com.telvifen.graphics3d.type.GVector2

class CompositeSolver(
    private val first: BarycentricSolver,
    private val firstSwapped: Boolean,
    private val second: BarycentricSolver,
    private val secondSwapped: Boolean,
) : PointSolver {
    /**
     * True when the point lies outside both chosen triangles or either weight set is missing; one
     * triangle outside alone still gives false.
     */
    override fun isValid(): Boolean {

        val illegal =
            first.isOutside() && second.isOutside()
        val anyIllegal = hasIllegal()
        return illegal || anyIllegal
    }

    private fun hasIllegal(): Boolean {
        return (first.isIllegal()) || (second.isIllegal())
    }

    override fun solve(
        point0: GVector2,
        point1: GVector2,
        point2: GVector2,
        point3: GVector2,
    ): GVector2 {
        // The builder's point1 to point4 are point0 to point3 here, so the swapped case blends
        // triangle 1-2-4 and the plain case triangle 2-3-4.
        val firstPoint =
            if (firstSwapped) {
                first.blend(point0, point1, point3)
            } else {
                first.blend(point1, point2, point3)
            }
        val secondPoint =
            if (secondSwapped) {
                second.blend(point0, point2, point3)
            } else {
                second.blend(point0, point1, point2)
            }
        // Midpoint of the two results, e.g. (2,0) and (4,2) give (3,1).
        return firstPoint.plus(secondPoint).div(2.0f)
    }

    companion object Builder {
        fun create(
            point0: GVector2,
            point1: GVector2,
            point2: GVector2,
            point3: GVector2,
            point4: GVector2,
        ): CompositeSolver {
            val createdSolver = BarycentricSolver.create(point0, point1, point2, point4)
            val barycentricSolver2 = BarycentricSolver.create(point0, point2, point3, point4)
            val barycentricSolver3 = BarycentricSolver.create(point0, point1, point3, point4)
            val barycentricSolver4 = BarycentricSolver.create(point0, point1, point2, point3)
            var z = true
            var barycentricSolver: BarycentricSolver
            // Diagonal 2–4: prefer triangle 1-2-4 when it holds the point, else take 2-3-4
            // unchecked.
            if (!createdSolver.isIllegal() && !createdSolver.isOutside()) {
                z = true
                barycentricSolver = createdSolver
            } else {
                z = false
                barycentricSolver = barycentricSolver2
            }
            val barycentricSolver5 = barycentricSolver
            var z2 = true
            var barycentricSolver6: BarycentricSolver
            // Diagonal 1–3: prefer 1-3-4, else 1-2-3.
            if (!barycentricSolver3.isIllegal() && !barycentricSolver3.isOutside()) {
                z2 = true
                barycentricSolver6 = barycentricSolver3
            } else {
                z2 = false
                barycentricSolver6 = barycentricSolver4
            }
            val barycentricSolver7 = barycentricSolver6
            return CompositeSolver(barycentricSolver5, z, barycentricSolver7, z2)
        }
    }
}
