package com.telvifen.cubism.doc.gameData.physics

/**
 * Debug switch of the physics: while on, [CPhysicsController] logs every output value it writes.
 */
object PhysicsDebugOption {
    /**
     * Volatile, so a change made on one thread is seen by the thread running the physics.
     */
    @Volatile
    private var enabled = false

    fun isEnabled(): Boolean = enabled

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
}
