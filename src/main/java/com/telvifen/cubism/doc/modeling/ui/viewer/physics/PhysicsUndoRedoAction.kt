/*
 * Handles an undo or redo of physics data groups: it first tells the panel's group callback about
 * the undo/redo event, then refreshes the panel's groups.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsEditorPanel.Event as EventType

internal class PhysicsUndoRedoAction(private val panel: PhysicsSettingsPanel) : () -> Unit {
  override fun invoke() {
    panel.onGroupChanged.invoke(EventType.EVENT_UNDO_REDO_PHYSICS_DATA_GROUP)
    panel.refreshGroups()
  }
}
