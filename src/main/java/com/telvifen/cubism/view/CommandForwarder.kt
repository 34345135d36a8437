/*
 * Passes each command string unchanged to the main frame controller's actionPerformed.
 */
package com.telvifen.cubism.view

internal class CommandForwarder(private val pCEMainFrameCtrl: CEMainFrameCtrl) : (String) -> Unit {
    override operator fun invoke(command: String) {
        pCEMainFrameCtrl.actionPerformed(command)
    }
}
