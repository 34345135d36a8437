/*
 * Tests whether the view controller's current pane is a CSimplePane, asking afresh on each
 * invocation; subclasses also match.
 */
package com.telvifen.cubism.view

import com.telvifen.ui.container.CSimplePane

internal class CEMainFrameCtrlIsSimplePane(private val ctrl: CEMainFrameCtrl.CEMainFrameViewCtrl) : () -> Boolean {
    fun isSimplePane(): Boolean = ctrl.getPane() is CSimplePane

    override fun invoke(): Boolean = isSimplePane()
}
