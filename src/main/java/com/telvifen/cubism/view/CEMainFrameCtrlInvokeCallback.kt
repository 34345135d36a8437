/*
 * Binds a string to a one-argument callback so that an action event, whose contents are ignored,
 * runs the callback with that string.
 */
package com.telvifen.cubism.view

import com.telvifen.ui.event.ActionEventWrapper

internal class CEMainFrameCtrlInvokeCallback(
    private val callback: (String) -> Unit,
    private val s: String,
) : (ActionEventWrapper) -> Unit {
    fun onInvokeCallback(event: ActionEventWrapper) = callback(s)

    override fun invoke(event: ActionEventWrapper) = onInvokeCallback(event)
}
