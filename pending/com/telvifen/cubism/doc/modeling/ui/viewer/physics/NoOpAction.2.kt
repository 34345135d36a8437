package com.telvifen.cubism.doc.modeling.ui.viewer.physics

/**
 * An action that does nothing, for use when none is set.
 */
private object NoOpAction : () -> Unit {
  override fun invoke() {
  }
}
