/*
 * Window-event handler that clears the view controller's flag, the reverse of
 * FrameActivatedFlagSetter, then asks each modeling view to redraw.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.ui.window.WindowEvent2

internal class FrameDeactivatedRedrawer(private val pViewCtrl: CEMainFrameCtrl.CEMainFrameViewCtrl, private val pCEMainFrameCtrl: CEMainFrameCtrl) : (WindowEvent2) -> Unit {
    override operator fun invoke(e: WindowEvent2) {
        pViewCtrl.setViewCtrlFlag(false)
        // Only modeling-view contexts get a redraw request; other view contexts are skipped.
        for (pViewContext in pCEMainFrameCtrl.appCtrl.allViewContext) {
            if (pViewContext is CEViewContext_ModelingView) {
                pViewContext.drawImpl.requestRedraw()
            }
        }
    }
}
