/*
 * Resets the shared clipping mask pool on a drag gesture; invoke only forwards, and the gesture is
 * never read.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.doc.webSocket.ClippingMaskPool
import com.telvifen.ui.event.DragGesture

internal object ResetThinningOnPlayPress : (DragGesture) -> Unit {
  fun runDocumentAction(e: DragGesture) {
    ClippingMaskPool.reset()
  }

  override fun invoke(e: DragGesture) {
    runDocumentAction(e)
  }
}
