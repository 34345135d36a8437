/*
 * Serves as a UI event callback that ignores its event, null included, and refreshes the
 * timeline's model, frame, recording and panel-selection state, followed by the animation UI.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable

import com.telvifen.cubism.doc.animation.ui.AnimationUi
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import jp.lanlanex.ui.event.UiEvent

object TimelineRefreshAction : (UiEvent?) -> Unit {
    override fun invoke(event: UiEvent?) = handleClick(event)

    private fun handleClick(event: UiEvent?) {
        TimelineState.refresh(
            modelState = true, frameChanged = true, recStateChanged = true, needComePanelSelect = true
        )
        AnimationUi.refresh()
    }
}
