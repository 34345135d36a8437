/*
 * Shows a context menu under a separation control's left button. Before that, it makes the check
 * item visible only when the current view context is the form animation view.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.ui.AbstractSwingWidget
import com.telvifen.ui.control.CPopupMenuIconButtonSeparation
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.menu.ContextMenu

internal class OnMenuShown(
    private val item: CCheckMenuItem,
    private val palette: InternalCtrl_TimelinePalette,
    private val menu: ContextMenu,
    private val separation: CPopupMenuIconButtonSeparation
) : (ActionEventWrapper) -> Unit {

    override fun invoke(e: ActionEventWrapper) = whenMenuShown(e)

    private fun whenMenuShown(e: ActionEventWrapper) {
        val ctrl = palette.appCtrl
        // A null app controller gives a null context, which fails the type check and so hides the
        // item.
        val context = ctrl?.currentViewContext
        item.isVisible = (context is CEViewContext_FormAnimationView)
        // The menu opens at offset 0, 22 from the left button. The cast throws if that button is
        // not an AbstractSwingWidget.
        menu.show(separation.leftButton as AbstractSwingWidget, 0, 22)
    }
}
