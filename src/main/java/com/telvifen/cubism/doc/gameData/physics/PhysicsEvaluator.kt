package com.telvifen.cubism.doc.gameData.physics

import com.telvifen.graphics3d.type.GVector2

/**
 * The evaluator for a time step of any length: the time is cut into sub-steps of at most
 * [MAX_STEP] seconds, each run by a [DefaultPhysicsCalculation], so that a long frame (or a
 * low physics rate) does not make the chain jump. Beyond [MAX_DELTA] seconds (a stall, or the
 * first call of a clock) only [MAX_DELTA] is simulated.
 */
class PhysicsEvaluator : IPhysicsEvaluator {

    private val calculation = DefaultPhysicsCalculation()

    override fun step(
        source: CPhysicsSettingsSource,
        state: IPhysicsEvaluator.ChainState,
        root: GVector2,
        angle: Float,
        gravity: GVector2,
        wind: GVector2,
        dt: Float
    ) {
        // A frame of 0.03 s runs three steps of 1/120 s and one of 0.005 s. A frame of 2 s is cut
        // to 0.5 s, which is 60 steps.
        var remaining = dt.coerceAtMost(MAX_DELTA)
        // A chain that is not laid out yet is placed at rest first, before time passes.
        if (!state.isInitialized || remaining <= 0f) {
            calculation.step(source, state, root, angle, gravity, wind, 0f)
            // With no time left the zero step still moves the root and keeps the segment lengths.
            if (remaining <= 0f) return
        }
        while (remaining > 0f) {
            val h = minOf(remaining, MAX_STEP)
            calculation.step(source, state, root, angle, gravity, wind, h)
            remaining -= h
        }
    }

    companion object {
        /**
         * The longest sub-step: at most 1/120 s of simulated time per calculation step.
         */
        const val MAX_STEP = 1f / 120f
        const val MAX_DELTA = 0.5f
    }
}
