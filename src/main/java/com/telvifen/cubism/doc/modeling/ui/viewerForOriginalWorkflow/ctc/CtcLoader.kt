/*
 * Copies the tracking axis and weight from parsed tracking lines onto the UI model's tracking
 * entries with the same parameter ID. Returns how many lines were applied.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.ctc

import com.telvifen.cubism.doc.modeling.ui.viewer.trackCursor.TrackingDataLine
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.Result
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.UiModel

/**
 * カーソル追従の設定を、開いているモデルの追従項目に当てはめる。
 */
class CtcLoader(private val uiModel: UiModel) {
    /**
     * 同じパラメータ ID の項目に追従の軸と重みを入れる。モデルに無い ID は飛ばす。
     *
     * @return 当てはめた数。モデルを開いていなければ Error
     */
    fun load(entries: List<TrackingDataLine>): Result<Int, String> {
        if (uiModel.modelData == null) return Result.Error("no model")
        var count = 0
        for (line in entries) {
            // Only the first entry with a matching ID is updated. Repeated lines for one ID each
            // count, and the last one wins.
            val entry = uiModel.trackingEntries.firstOrNull { it.parameter.id == line.id } ?: continue
            entry.setting = line.setting
            entry.weight = line.weight
            count++
        }
        return Result.Ok(count)
    }
}
