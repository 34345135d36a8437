/*
 * Event handler that accepts any editor event and its data and ignores both.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsEditorPanel.Event as EventType

private object NoOpEventHandler : (EventType, Any?) -> Unit {
  override fun invoke(event: EventType, data: Any?) {
  }
}
