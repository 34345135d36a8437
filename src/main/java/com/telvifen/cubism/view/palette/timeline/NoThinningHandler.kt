/*
 * Singleton action handler that switches the shared clipping mask pool to its no-thinning mode.
 * The event is ignored, so every call has the same effect.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.doc.webSocket.ClippingMaskPool
import com.telvifen.ui.event.ActionEventWrapper

internal object NoThinningHandler : (ActionEventWrapper) -> Unit {

    override fun invoke(e: ActionEventWrapper) {
        applyNoThinning(e)
    }

    private fun applyNoThinning(e: ActionEventWrapper) {
        ClippingMaskPool.setMode(ClippingMaskPool.Mode.NO_THINNING)
    }

}
