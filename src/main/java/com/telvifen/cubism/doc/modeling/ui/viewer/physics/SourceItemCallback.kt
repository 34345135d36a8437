/*
 * Adapts a no-argument callback to a listener taking a parameter combo item. The item, even null,
 * is ignored and the callback runs on each call.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

internal class SourceItemCallback(private val callback: () -> kotlin.Unit) : (PhysicsPanel.ParameterComboItem?) -> kotlin.Unit {
    override fun invoke(p1: PhysicsPanel.ParameterComboItem?) {
        runCallback(p1)
    }

    fun runCallback(item3: PhysicsPanel.ParameterComboItem?) {
        this.callback()
    }
}
