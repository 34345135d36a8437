package com.telvifen.cubism.doc.gameData.physics

import com.telvifen.graphics3d.type.GVector2

/**
 * Moves the vertex chain of one physics setting through time. [CPhysicsController] reads the
 * inputs, hands the root position and angle to [step] and reads the outputs from the moved chain.
 */
interface IPhysicsEvaluator {

    /**
     * The moving state of the chain of one setting in one model instance: the position and the
     * velocity of every vertex, in the units of the setting's normalised position range.
     *
     * @param revision the [CPhysicsSettingsSource.revision] the state was laid out for
     */
    class ChainState(val revision: Int, vertexCount: Int) {
        /**
         * Both arrays have a fixed size; step moves only as many vertices as both the arrays and
         * the setting have.
         */
        val positions: Array<GVector2> = Array(vertexCount) { GVector2() }
        val velocities: Array<GVector2> = Array(vertexCount) { GVector2() }

        /** False until the chain has been laid out at rest from its first root position. */
        var isInitialized: Boolean = false
    }

    /**
     * Advances [state] by [dt] seconds.
     *
     * @param source the setting whose vertices (radius, mobility, delay, acceleration) are used
     * @param root where the inputs put the root vertex
     * @param angle the rotation of the chain's frame by the inputs, in radians (counterclockwise)
     * @param gravity direction of gravity at angle 0 (its length is ignored; zero means straight down)
     * @param wind constant push, in units of gravity
     */
    fun step(
        source: CPhysicsSettingsSource,
        state: ChainState,
        root: GVector2,
        angle: Float,
        gravity: GVector2,
        wind: GVector2,
        dt: Float
    )
}
