package com.telvifen.cubism.doc.gameData.physics

import com.telvifen.graphics3d.type.GVector2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/**
 * The pendulum calculation: one integration step over the whole time given.
 *
 * The root vertex goes where the inputs put it. Every other vertex keeps part of its speed
 * (mobility), is pulled by gravity (times its acceleration) and by the wind, both turned against
 * the input angle so that the chain keeps hanging towards the world's down when the model tilts,
 * and is then pulled back to its radius from the vertex before it. Its own time runs at 1 / delay.
 */
open class DefaultPhysicsCalculation : IPhysicsEvaluator {

    override fun step(
        source: CPhysicsSettingsSource,
        state: IPhysicsEvaluator.ChainState,
        root: GVector2,
        angle: Float,
        gravity: GVector2,
        wind: GVector2,
        dt: Float
    ) {
        val vertices = source.vertices
        // A state sized for a different vertex count is only moved as far as both arrays reach.
        val count = minOf(vertices.size, state.positions.size)
        if (count == 0) return

        // Gravity and wind are turned by -angle, into the chain's tilted frame.
        val down = rotate(downOf(gravity), -angle)
        val push = rotate(wind, -angle)
        val positions = state.positions
        val velocities = state.velocities

        // The first call only lays the chain out at rest; no time passes in it.
        if (!state.isInitialized) {
            layOut(source, state, root, down)
            return
        }

        // The root's speed comes from how far the inputs moved it this step. When dt is 0 it is
        // set to 0 instead of dividing by zero.
        if (dt > 0f) velocities[0].set((root - positions[0]) / dt) else velocities[0].set(0f, 0f)
        positions[0].set(root)

        for (i in 1 until count) {
            val vertex = vertices[i]
            val parent = positions[i - 1]
            val previous = GVector2(positions[i])
            // The vertex's own time, for example dt 1/120 with delay 2 gives 1/240 s.
            val time = if (vertex.delay > 0f) dt / vertex.delay else 0f

            var candidate = previous
            if (time > 0f) {
                // Clamped to 0..1. Mobility 0.95 over 1/120 s keeps 0.95^0.5 ≈ 0.975 of the speed.
                val keep = vertex.mobility.coerceIn(0f, 1f).pow(time * REFERENCE_RATE)
                // The wind is added unscaled by acceleration; both are then multiplied by GRAVITY
                // (300).
                val pull = (down * vertex.acceleration + push) * GRAVITY
                val velocity = velocities[i] * keep + pull * time
                candidate = previous + velocity * time
            }

            // The segment keeps its length; a vertex that sits on its parent falls straight down.
            var direction = candidate - parent
            if (direction.length() < EPSILON) direction = GVector2(down)
            val moved = parent + direction.normalize_new() * vertex.radius

            // The speed is taken from the move after the length constraint, so the part the
            // constraint removed does not carry over.
            if (time > 0f) velocities[i].set((moved - previous) / time)
            positions[i].set(moved)
        }
    }

    /** Puts the chain at rest: the root at [root], every vertex straight [down] from the one before. */
    protected fun layOut(source: CPhysicsSettingsSource, state: IPhysicsEvaluator.ChainState, root: GVector2, down: GVector2) {
        val count = minOf(source.vertices.size, state.positions.size)
        for (i in 0 until count) {
            // The root's radius is never used; each other vertex hangs at its radius from the one
            // before it.
            val position = if (i == 0) GVector2(root) else state.positions[i - 1] + down * source.vertices[i].radius
            state.positions[i].set(position)
            state.velocities[i].set(0f, 0f)
        }
        state.isInitialized = true
    }

    companion object {
        /** Pull of gravity, in normalised position units per second squared. */
        const val GRAVITY = 300f

        /** The rate (per second) at which [CPhysicsVertex.mobility] is the share of speed kept. */
        const val REFERENCE_RATE = 60f

        private const val EPSILON = 1e-6f

        /** The unit direction of [gravity]; straight down (0, -1) for a zero vector. */
        fun downOf(gravity: GVector2): GVector2 =
            if (gravity.length() < EPSILON) GVector2(0f, -1f) else gravity.normalize_new()

        /** [v] turned counterclockwise by [radians]. */
        fun rotate(v: GVector2, radians: Float): GVector2 {
            val c = cos(radians)
            val s = sin(radians)
            return GVector2(v.x * c - v.y * s, v.x * s + v.y * c)
        }
    }
}
