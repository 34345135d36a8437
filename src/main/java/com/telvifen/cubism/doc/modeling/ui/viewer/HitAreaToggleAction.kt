/*
 * Menu action that saves the hit-area check item's state to the config and then shows or hides hit
 * areas in the preview to match.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer

import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.util.UUConfig

internal class HitAreaToggleAction(
    private val item: CCheckMenuItem,
    private val viewerMain: ViewerUI_Main
) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        // 当たり判定の表示・非表示状態を保存
        UUConfig.set("ViewerUI_Main.preview.hitarea", item.isSelected)
        viewerMain.view.previewPanel.setHitAreaVisible(item.isSelected)
    }
}
