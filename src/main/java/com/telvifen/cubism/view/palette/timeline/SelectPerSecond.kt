/*
 * Menu action that stores PER_SECOND as the grid option in UUConfig. It then sets the option on
 * TimelineState with the document's integer fps as the division and resets that state.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.view.palette.timeline.InternalCtrl_TimelinePalette.GridOption
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.util.UUConfig

    internal class SelectPerSecond(private val menu: ContextMenu, private val item: CCheckMenuItem) : (ActionEventWrapper) -> Unit {
        override fun invoke(actionEvent: ActionEventWrapper) {
            UUConfig.instance["timelinePalette.timeline.grid_option"] = GridOption.PER_SECOND
            TimelineState.setGridOption(GridOption.PER_SECOND)
            // The division follows the document's frame rate, so a 30 fps document gets a division
            // of 30.
            TimelineState.setGridDivision(TimelineState.document.movieInfo.fpsInt)
            TimelineState.resetState()
            // Every menu item is unchecked first so that only this item ends up checked.
            menu.getMenuItems().forEach { mi -> mi.setSelected(false) }
            item.setSelected(true)
        }
    }
