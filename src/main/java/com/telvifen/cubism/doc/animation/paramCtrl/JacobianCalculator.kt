package com.telvifen.cubism.doc.animation.paramCtrl

/**
 * Solves parameter values so that points of the model reach target positions: the Jacobian of
 * the point positions with respect to the parameters is taken by finite differences, and a damped
 * least squares step is repeated until the points come close enough.
 */
class JacobianCalculator(
    /** Parameter change used for the finite differences. */
    private val delta: Double = 1e-3,
    /** Damping of the least squares step (keeps the step small near singular poses). */
    private val damping: Double = 1e-2,
    private val maxIterations: Int = 10,
    /** Stop when every coordinate is this close to its target. */
    private val tolerance: Double = 1e-3
) {

    /**
     * Parameter values, starting from [initial] and kept in [min]..[max], for which [evaluate]
     * (parameter values to point coordinates) comes closest to [target].
     */
    fun solve(initial: DoubleArray, min: DoubleArray, max: DoubleArray, target: DoubleArray, evaluate: (DoubleArray) -> DoubleArray): DoubleArray {
        val params = initial.copyOf()
        val n = params.size
        if (n == 0) return params
        repeat(maxIterations) { iteration ->
            val current = evaluate(params)
            val m = current.size
            val error = DoubleArray(m) { target[it] - current[it] }
            // Converged: every coordinate is within tolerance of its target.
            if (error.all { Math.abs(it) < tolerance }) return params
            // Jacobian J (m x n); the first step of a solve reuses the one the last solve ended
            // with, while it is valid (a drag moves the markers by small steps)
            val kept = lastJacobian?.takeIf { it.size == m && it.all { row -> row.size == n } }
            // It is cleared before measuring, so if evaluate throws, no stale matrix is kept.
            lastJacobian = null
            // Forward differences cost n extra evaluate calls per iteration. For example, 2
            // parameters and one point (m = 2) give a 2x2 matrix from 3 evaluations.
            val jacobian = if (iteration == 0 && kept != null) kept else Array(m) { DoubleArray(n) }.also { jacobian ->
                for (j in 0 until n) {
                    val moved = params.copyOf()
                    moved[j] += delta
                    val shifted = evaluate(moved)
                    for (i in 0 until m) jacobian[i][j] = (shifted[i] - current[i]) / delta
                }
            }
            lastJacobian = jacobian
            // (J^T J + lambda^2 I) dx = J^T e
            val a = Array(n) { r -> DoubleArray(n) { c -> (0 until m).sumOf { jacobian[it][r] * jacobian[it][c] } + if (r == c) damping * damping else 0.0 } }
            val b = DoubleArray(n) { r -> (0 until m).sumOf { jacobian[it][r] * error[it] } }
            // If the system is singular, the parameters reached so far are returned unchanged.
            val step = solveLinear(a, b) ?: return params
            // Each step is clamped to the parameter ranges, so the solve can stop short of the
            // target.
            for (j in 0 until n) params[j] = (params[j] + step[j]).coerceIn(min[j], max[j])
        }
        // After maxIterations the last parameters are returned, even if they are not within
        // tolerance.
        return params
    }

    /** The Jacobian the last solve ended with; null when there is none or it was invalidated. */
    private var lastJacobian: Array<DoubleArray>? = null

    /** Drops the kept Jacobian, so the next solve measures it anew (after the markers or the model changed). */
    fun invalidate() {
        lastJacobian = null
    }

    /** Gaussian elimination with partial pivoting; null for a singular system. */
    private fun solveLinear(a: Array<DoubleArray>, b: DoubleArray): DoubleArray? {
        val n = b.size
        val m = Array(n) { r -> a[r].copyOf(n + 1).also { it[n] = b[r] } }
        for (col in 0 until n) {
            val pivot = (col until n).maxByOrNull { Math.abs(m[it][col]) } ?: return null
            if (Math.abs(m[pivot][col]) < 1e-12) return null
            val tmp = m[col]; m[col] = m[pivot]; m[pivot] = tmp
            for (r in 0 until n) {
                if (r == col) continue
                val f = m[r][col] / m[col][col]
                for (c in col..n) m[r][c] -= f * m[col][c]
            }
        }
        // Elimination clears every row, not only those below the pivot, so the matrix ends
        // diagonal and each unknown is its right side divided by its diagonal entry.
        return DoubleArray(n) { m[it][n] / m[it][it] }
    }
}
