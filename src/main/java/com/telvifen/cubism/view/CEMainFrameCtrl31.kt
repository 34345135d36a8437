package com.telvifen.cubism.view

/**
 * Shows the main frame of the singleton controller.
 */
internal object CEMainFrameCtrl31 : () -> Unit {
    override operator fun invoke() {
        CEMainFrameCtrl.getInstance().mainFrame.show()
    }
}
