package com.telvifen.cubism.doc.gameData.physics

/**
 * Whether physics runs in the views (the viewer's physics switch); [CPhysicsController.update]
 * does nothing while it is off. Bakes run regardless.
 */
object PhysicsSettings {
    /**
     * Volatile so that a change made on one thread is seen by update calls running on another.
     */
    @Volatile
    private var enabled = true

    fun isEnabled(): Boolean = enabled

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
}
