/*
 * Handles a check-box UI event by choosing one of two line markers, applying it to the track
 * through refreshTask, then resetting trackSource through TrackSourceUpdater.
 */
package com.telvifen.cubism.doc.animation.ui

import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.LineParamCtrlMarkerSource
import com.telvifen.cubism.doc.animation.paramCtrl.track.IParamCtrlSupportedTrackSource
import com.telvifen.cubism.doc.animation.paramCtrl.track.ParamCtrlTrackInstance
import com.telvifen.cubism.view.palette.timeline.Utils.TrackSourceUpdater
import jp.lanlanex.ui.event.UiEvent

/**
 * 選択状態に応じてラインのマーカーを切り替えます。
 */
internal class MarkerSelectionLine(
    /** チェックが入ったときに採用するマーカー */
    private val lineWhenChecked: LineParamCtrlMarkerSource,
    /** チェックが外れたときに採用するマーカー */
    private val lineWhenUnchecked: LineParamCtrlMarkerSource,
    private val refreshTask: RefreshTask,
    private val track: ParamCtrlTrackInstance,
    private val trackSource: IParamCtrlSupportedTrackSource
) : Function1<UiEvent?, Unit> {

    override fun invoke(e: UiEvent?) {
        // A null event counts as unchecked, so lineWhenUnchecked is applied.
        val item = if (e != null && e.isSelected()) {
            lineWhenChecked
        } else {
            lineWhenUnchecked
        }

        // The marker is applied first, and the reset follows every time, whichever marker was
        // picked.
        refreshTask.applyMarkerSource(item, track)
        TrackSourceUpdater.resetTrackSources(listOf(trackSource))
    }
}
