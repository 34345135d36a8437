/*
 * Adapts a no-argument callback to a listener taking a source type. The given type, null included,
 * is ignored, and the wrapped callback runs on every call.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.gameData.physics.CPhysicsController

internal class SourceTypeCallback(private val callback: () -> kotlin.Unit) : (CPhysicsController.CPhysicsSourceType?) -> kotlin.Unit {
    override fun invoke(p1: CPhysicsController.CPhysicsSourceType?) {
        runCallback(p1)
    }

    fun runCallback(sourceType: CPhysicsController.CPhysicsSourceType?) {
        this.callback()
    }
}
