/*
 * Menu action that ignores its event and passes its menu, its check item and the SECOND_60 loop
 * mode to palette.onLoopModeSelected. All three values are fixed when the action is built.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.view.palette.timeline.loopAnimation.MinusScrollSettings
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.menu.ContextMenu

    internal class OnSecond60Selected(
        private val item: CCheckMenuItem,
        private val palette: InternalCtrl_TimelinePalette,
        private val menu: ContextMenu
    ) : (ActionEventWrapper) -> Unit {
        override fun invoke(actionEvent: ActionEventWrapper) {
            palette.onLoopModeSelected(menu, MinusScrollSettings.MinusScrollMode.SECOND_60, item)
        }
    }
