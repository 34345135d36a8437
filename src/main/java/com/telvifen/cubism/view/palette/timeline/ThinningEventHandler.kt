/*
 * Singleton action-event callback that dispatches THINNING1 to ClippingMaskPool each time it is
 * invoked.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.doc.webSocket.ClippingMaskPool
import com.telvifen.ui.event.ActionEventWrapper

internal object ThinningEventHandler : (ActionEventWrapper) -> Unit {
    fun handle(event: ActionEventWrapper) {
        ClippingMaskPool.dispatch(ClippingMaskPool.ThinningMode.THINNING1)
    }

    /**
     * Lets this object be passed directly as a function value, forwarding to handle.
     */
    override fun invoke(event: ActionEventWrapper) {
        handle(event)
    }
}
