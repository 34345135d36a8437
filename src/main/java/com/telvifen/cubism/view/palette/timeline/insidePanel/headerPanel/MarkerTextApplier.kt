/*
 * Writes the text of a CTextArea into the current scene's marker at a fixed frame, inside a
 * TimelineUtils edit. The edit gets the scene source's loopMotionEditAssist flag, or false when
 * there is no scene source. Empty text deletes the marker instead, and the timeline is then
 * redrawn.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.headerPanel

import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.ui.control.CTextArea

internal class MarkerTextApplier(
    private val area: CTextArea,
    private val index: Int
) : () -> Unit {

    override fun invoke() {
        val source: CSceneSource? = TimelineState.sceneSource()
        val isLoop = source?.loopMotionEditAssist ?: false
        TimelineUtils.beginEdit(isLoop)

        if (area.text.isNotEmpty()) {
            TimelineState.currentScene().marker[index] = area.text
        } else {
            TimelineState.currentScene().marker.remove(index)
        }

        TimelineUtils.endEdit()

        // Redraw
        TimelineState.redraw(false)
    }
}
