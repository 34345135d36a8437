/*
 * Handles a check-box UI event by applying one of two single-point markers to the track through
 * refreshTask and then resetting trackSource with TrackSourceUpdater.
 */
package com.telvifen.cubism.doc.animation.ui

import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.SinglePointParamCtrlMarkerSource
import com.telvifen.cubism.doc.animation.paramCtrl.track.IParamCtrlSupportedTrackSource
import com.telvifen.cubism.doc.animation.paramCtrl.track.ParamCtrlTrackInstance
import com.telvifen.cubism.view.palette.timeline.Utils.TrackSourceUpdater
import jp.lanlanex.ui.event.UiEvent

/**
 * 選択状態に応じて点のマーカーを切り替えます。
 */
internal class MarkerSelectionPoint(
    /** チェックが入ったときに採用するマーカー */
    private val pointWhenChecked: SinglePointParamCtrlMarkerSource,
    /** チェックが外れたときに採用するマーカー */
    private val pointWhenUnchecked: SinglePointParamCtrlMarkerSource,
    private val refreshTask: RefreshTask,
    private val track: ParamCtrlTrackInstance,
    private val trackSource: IParamCtrlSupportedTrackSource
) : Function1<UiEvent?, Unit> {

    override fun invoke(e: UiEvent?) {
        // Only a non-null event that reports selected picks pointWhenChecked; a null or unselected
        // event falls to pointWhenUnchecked.
        val item = if (e != null && e.isSelected()) {
            // チェックを入れたとき
            pointWhenChecked
        } else {
            pointWhenUnchecked
        }

        // Both branches end in the same two calls, applying the marker before the track source is
        // reset.
        refreshTask.applyMarkerSource(item, track)
        TrackSourceUpdater.resetTrackSources(listOf(trackSource))
    }
}
