/*
 * Callable object that resets the drop-frame viewer whenever it is invoked.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow

object ResetDropFrameAction : () -> Unit {
    override fun invoke() {
        OWViewerDropFrame.resetViewer()
    }
}
