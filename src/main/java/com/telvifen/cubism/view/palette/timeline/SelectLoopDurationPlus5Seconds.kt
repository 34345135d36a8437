package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.view.palette.timeline.loopAnimation.MinusScrollSettings
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.menu.ContextMenu

    /**
     * Menu action that hands the loop mode of the scene's length plus 5 seconds to the palette
     * together with the menu and this item.
     */
    internal class SelectLoopDurationPlus5Seconds(
        private val item: CCheckMenuItem,
        private val palette: InternalCtrl_TimelinePalette,
        private val menu: ContextMenu
    ) : (ActionEventWrapper) -> Unit {
        /**
         * The event is not read. The mode is always DURATION_SECOND_5, whichever way the item was
         * activated, and the palette updates the menu and the item.
         */
        override fun invoke(actionEvent: ActionEventWrapper) {
            palette.onLoopModeSelected(menu, MinusScrollSettings.MinusScrollMode.DURATION_SECOND_5, item)
        }
    }
