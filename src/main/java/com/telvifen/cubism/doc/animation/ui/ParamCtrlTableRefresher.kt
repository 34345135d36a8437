/*
 * Refreshes after a parameter edit: it resets the track source only when trackChanged is set,
 * marks the scene's document as modified, refreshes TimelineState with the given flags and
 * repaints the table.
 */
package com.telvifen.cubism.doc.animation.ui

import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TrackSourceUpdater
import com.telvifen.ui.control.CTable
import jp.lanlanex.ui.event.UiEvent

/**
 * パラメータ変更後にトラックとドキュメントを更新し、テーブルを再描画します。
 */
internal class ParamCtrlTableRefresher(
    private val trackChanged: Boolean,
    private val paramTable: ParamCtrlParameterTable,
    private val table: CTable
) : Function1<UiEvent?, Unit> {

    override fun invoke(e: UiEvent?) {
        // ドキュメントに修正フラグをつける
        if (trackChanged) {
            TrackSourceUpdater.resetTrackSources(listOf(paramTable.track))
        }
        // When the scene has no document the update is skipped, but the refresh and repaint still
        // run.
        paramTable.scene.document?.updateLastModifiedTime()
        TimelineState.refresh(
            false,
            false,
            true,
            true
        )
        // テーブルを再描画する
        table.jTable.repaint()
    }
}
