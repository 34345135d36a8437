/*
 * Maps a point from one quad to another through bilinear weights. The factory solve inverts the
 * point within the original corners to get weights s and t, and nudges the point when that fails.
 * The instance solve then applies those weights to four new corners through interpolate.
 */
package com.telvifen.cubism.view.context.temporaryHandler.solver

import com.telvifen.cubism.doc.model.deformer.warp.grid.GridInterpolation
import com.telvifen.graphics3d.type.GVector2

class WarpSolver(private val weightS: Float, private val weightT: Float, private val succeeded: Boolean) :
    PointSolver {
    val isSucceeded: Boolean
        get() = this.succeeded

    /**
     * The new corners go in reordered, so s runs along point0→point3 and point1→point2, and t runs
     * from the first edge to the second; s = 0.5, t = 0 lands midway between point0 and point3.
     */
    override fun solve(
        point0: GVector2,
        point1: GVector2,
        point2: GVector2,
        point3: GVector2,
    ): GVector2 {
        return WarpFactory.interpolate(
            point0,
            point3,
            point1,
            point2,
            this.weightS,
            this.weightT
        )
    }

    override fun isValid(): Boolean {
        if ((this.weightS < 0.0f) || (this.weightS > 1.0f)) {
            return true
        }
        if ((this.weightT < 0.0f) || (this.weightT > 1.0f)) {
            return true
        }
        return false
    }

    companion object WarpFactory {
        /**
         * Blends along s on two edges, then along t between them. For example, s = 0.5, t = 0.25
         * on (0,0), (4,0), (0,8), (4,8) gives lower (2,0), upper (2,8) and result (2,2).
         */
        fun interpolate(
            point0: GVector2,
            point1: GVector2,
            point2: GVector2,
            point3: GVector2,
            s: Float,
            t: Float,
        ): GVector2 {
            val lower =
                point0.times(1.0f - s).plus(point1.times(s))
            val upper =
                point2.times(1.0f - s).plus(point3.times(s))
            return lower.times(1.0f - t).plus(upper.times(t))
        }

        /**
         * point0 is the point to place and point1 to point4 the original corners, handed to
         * inverseBilinear in the order 1, 2, 4, 3; the weights are read back from fArray with
         * index 1 as s and index 0 as t.
         */
        private fun trySolve(
            point0: GVector2,
            point1: GVector2,
            point2: GVector2,
            point3: GVector2,
            point4: GVector2,
        ): WarpSolver {
            var ar: FloatArray? = null
            val fArray =
                FloatArray(2)
            try {
                val fLine =
                    GridInterpolation.inverseBilinear(
                        point1,
                        point2,
                        point4,
                        point3,
                        point0,
                        fArray
                    )
                ar = fLine
            } catch (e: Exception) {
                ar = null
            }
            // A thrown exception or a null return marks failure, and the failed solver still
            // carries whatever fArray holds.
            if (ar != null) {
                return WarpSolver(fArray[1], fArray[0], true)
            }
            return WarpSolver(
                fArray[1],
                fArray[0],
                false
            )
        }

        /**
         * Tries the point as given, then shifted by 0.001 along -y, +x, -x and +y, and returns the
         * first attempt that succeeds. If all five fail, it returns the failed first attempt, so
         * callers must check isSucceeded.
         */
        fun solve(
            point0: GVector2,
            point1: GVector2,
            point2: GVector2,
            point3: GVector2,
            point4: GVector2,
        ): WarpSolver {
            val light =
                trySolve(
                    point0,
                    point1,
                    point2,
                    point3,
                    point4
                )
            if (light.isSucceeded) {
                return light
            }
            // A retry solves for a nudged point, so its weights belong to a point up to 0.001 from
            // point0.
            val f =
                0.001f
            val shiftPoint1 =
                point0.plus(GVector2(0.0f, -f))
            val shiftPoint2 =
                point0.plus(GVector2(f, 0.0f))
            val shiftPoint3 =
                point0.plus(GVector2(-f, 0.0f))
            val shiftPoint4 =
                point0.plus(GVector2(0.0f, f))
            val warpSolver1 =
                trySolve(
                    shiftPoint1,
                    point1,
                    point2,
                    point3,
                    point4
                )
            if (warpSolver1.isSucceeded) {
                return warpSolver1
            }
            val warpSolver2 =
                trySolve(
                    shiftPoint2,
                    point1,
                    point2,
                    point3,
                    point4
                )
            if (warpSolver2.isSucceeded) {
                return warpSolver2
            }
            val warpSolver3 =
                trySolve(
                    shiftPoint3,
                    point1,
                    point2,
                    point3,
                    point4
                )
            if (warpSolver3.isSucceeded) {
                return warpSolver3
            }
            val warpSolver4 =
                trySolve(
                    shiftPoint4,
                    point1,
                    point2,
                    point3,
                    point4
                )
            if (warpSolver4.isSucceeded) {
                return warpSolver4
            }
            return light
        }
    }
}
