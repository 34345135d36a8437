/*
 * Menu action that sets lip sync in the viewer data to match the check item's selected state each
 * time it fires.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer

import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.CCheckMenuItem

internal class FlagToggleAction(
    private val viewerMain: ViewerUI_Main,
    private val item: CCheckMenuItem
) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        viewerMain.viewerData.setLipSyncEnabled(item.isSelected)
    }
}
