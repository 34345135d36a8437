/*
 * Exposes one viewer's reset as a no-argument function, running it again on each invocation.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow

internal class OWViewerResetAction(private val viewer: OWViewer) : () -> Unit {

  override fun invoke() {
    reset()
  }

  fun reset() {
    viewer.reset()
  }
}
