/*
 * Exposes one viewer's update as a no-argument function, running it again on each invocation.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow

internal class OWViewerUpdateAction(private val viewer: OWViewer) : () -> Unit {

  override fun invoke() {
    update()
  }

  fun update() {
    viewer.update()
  }
}
