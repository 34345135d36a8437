package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.ui.CWidget

/**
 * The pendulum part of the physics settings panel: the presets, the vertex list and its buttons
 * ([ViewerPhysicsUI]).
 */
class PhysicsVertexEditor(panel: PhysicsSettingsPanel) : PhysicsEditorPanel {

    private val ui = ViewerPhysicsUI(panel)

    override val widget: CWidget
        get() = ui.widget()

    /**
     * Events go straight to the pendulum UI; this editor keeps no state of its own.
     */
    override fun dispatch(event: PhysicsEditorPanel.Event, value: Any?) {
        ui.dispatchEvent(event, value)
    }

    /** Shows the pendulum of the selected setting again. */
    fun refresh() {
        ui.refresh()
    }
}
