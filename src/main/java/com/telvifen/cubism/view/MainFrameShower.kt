/*
 * Shows the main frame of the singleton CEMainFrameCtrl instance; takes no arguments.
 */
package com.telvifen.cubism.view

internal object MainFrameShower : () -> Unit {
    override operator fun invoke() {
        CEMainFrameCtrl.getInstance().mainFrame.show()
    }
}
