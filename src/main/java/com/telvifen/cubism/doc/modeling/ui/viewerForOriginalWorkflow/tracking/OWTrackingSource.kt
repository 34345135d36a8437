/*
 * Adapts a UiModel's tracking entries to the cursor-tracking data source. getSettings copies each
 * entry's parameter id, name, setting and weight into a new list. matchSettings writes settings
 * and weights from an incoming list back onto entries with the same id and reports unmatched ids
 * in both directions. markModified does nothing.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.tracking

import com.telvifen.cubism.doc.modeling.ui.viewer.trackCursor.TrackCursorDataSource
import com.telvifen.cubism.doc.modeling.ui.viewer.trackCursor.TrackingDataLine
import com.telvifen.cubism.doc.modeling.ui.viewer.trackCursor.TrackingDataLineMatchResult
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.UiModel

/**
 * [UiModel] のトラッキング項目を [TrackCursorDataSource] として提供する
 */
class OWTrackingSource(private val trackedEntries : UiModel) :
    TrackCursorDataSource
{
    override fun markModified() {
    }

    override fun getSettings(): List<TrackingDataLine> {
        val result = ArrayList<TrackingDataLine>()
        for(entry in trackedEntries.trackingEntries) {
            result.add(
                TrackingDataLine(
                    entry.parameter.id,
                    entry.parameter.name,
                    entry.setting,
                    entry.weight
                )
            )
        }

        return result
    }

    // Example: incoming ids are A and B, and entries are A and C. The result has C in notFindList
    // and B in notFindTarget, and only entry A takes the incoming setting and weight.
    override fun matchSettings(list: List<TrackingDataLine>): TrackingDataLineMatchResult {
        val result = TrackingDataLineMatchResult()
        // Starts with every incoming id. Each id an entry matches is removed later, so the ids
        // left over are the ones no entry used.
        result.notFindTarget.addAll(list.map { it.id })

        for(entry in trackedEntries.trackingEntries) {
            val id = entry.parameter.id

            // 一致するSettingを探す
            val matchSetting = list.firstOrNull { it.id == id }

            // 見つからなかった
            if(matchSetting == null) {
                result.notFindList.add(id)

                continue
            }

            // setting, weight はList上に既にあるのでキーは削除
            result.notFindTarget.remove(id)

            // 見つかった
            entry.setting = matchSetting.setting
            entry.weight = matchSetting.weight
        }

        return result
    }
}
