/*
 * Refreshes the UI for one track after an event that may be null and is not read: it clears the
 * inspector selection, updates the inspector, resets only this track's source and repaints the
 * given view context.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.animation.paramCtrl.track.IParamCtrlSupportedTrackSource
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineTrackUtils
import jp.lanlanex.ui.event.UiEvent

internal class TrackRefreshActionA(
    private val appCtrl: CEAppCtrl,
    private val track: IParamCtrlSupportedTrackSource,
    private val context: CEViewContext
) : (UiEvent?) -> Unit {
    override fun invoke(u: UiEvent?) {
        refresh(u)
    }

    fun refresh(u: UiEvent?) {
        appCtrl.completePack.selectionForInspector.clearSelections()
        appCtrl.updateManager.updateInspector()
        // The single track is wrapped in a list because resetTrackSources takes a collection, the
        // same call ParamCtrlTrackUndoAction makes with all sources.
        TimelineTrackUtils.resetTrackSources(listOf(track))
        context.repaintCanvas()
    }
}
