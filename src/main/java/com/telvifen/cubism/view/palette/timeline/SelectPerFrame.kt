/*
 * Menu action that stores PER_FRAME as the grid option in UUConfig. It then sets the option and a
 * division of 1 on TimelineState and resets that state.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.view.palette.timeline.InternalCtrl_TimelinePalette.GridOption
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.util.UUConfig

    internal class SelectPerFrame(private val menu: ContextMenu, private val item: CCheckMenuItem) : (ActionEventWrapper) -> Unit {
        override fun invoke(actionEvent: ActionEventWrapper) {
            UUConfig.instance["timelinePalette.timeline.grid_option"] = GridOption.PER_FRAME
            TimelineState.setGridOption(GridOption.PER_FRAME)
            TimelineState.setGridDivision(1)
            TimelineState.resetState()
            // Every menu item is unchecked first so that only this item ends up checked.
            menu.getMenuItems().forEach { mi -> mi.setSelected(false) }
            item.setSelected(true)
        }
    }
