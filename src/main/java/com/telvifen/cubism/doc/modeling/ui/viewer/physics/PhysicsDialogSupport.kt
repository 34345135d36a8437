package com.telvifen.cubism.doc.modeling.ui.viewer.physics

/**
 * Sizes of the small dialogs of the physics settings, and the notice shown when settings are
 * switched on or off.
 */
object PhysicsDialogSupport {
    /**
     * Returns the object itself, for callers that go through an instance accessor.
     */
    val instance get() = this

    /** Dialog that names a copy or renames a setting */
    val renameDialogWidth = 240
    val renameDialogHeight = 128
    val renameFieldWidth = 160

    /** Dialog that adds a setting (name, input preset, pendulum preset) */
    val addDialogWidth = 390
    val addDialogHeight = 200
    val addNameFieldWidth = 160

    /** Tells the user, once, what switching a physics setting off does. */
    fun notifyEnableChanged() {
        PhysicsSettingsPanel.showGroupEnableOption()
    }
}
