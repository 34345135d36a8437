/*
 * Window-event handler that sets the view controller's flag to true; FrameDeactivatedRedrawer sets
 * the same flag back to false.
 */
package com.telvifen.cubism.view

import com.telvifen.ui.window.WindowEvent2

internal class FrameActivatedFlagSetter(private val pViewCtrl: CEMainFrameCtrl.CEMainFrameViewCtrl) : (WindowEvent2) -> Unit {
    override operator fun invoke(e: WindowEvent2) {
        pViewCtrl.setViewCtrlFlag(true)
    }
}
