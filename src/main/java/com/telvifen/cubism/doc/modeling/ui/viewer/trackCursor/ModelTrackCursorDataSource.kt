/*
 * Bridges a model's stored cursor-tracking settings and TrackingDataLine rows. getSettings turns
 * each stored entry into a row keyed by its parameter's id string. matchSettings writes incoming
 * rows back to the stored entries by that id and reports what failed to match. markModified stamps
 * the owning document.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.trackCursor

import com.telvifen.cubism.doc.model.CModelSource

/**
 * モデル用カーソル追従設定データソース
 *
 * @param modelSource モデルデータ
 */
class ModelTrackCursorDataSource(private val modelSource: CModelSource) : TrackCursorDataSource {
    override fun getSettings(): List<TrackingDataLine> {
        val result = arrayListOf<TrackingDataLine>()
        modelSource.modelViewerSetting.trackCursorSettingList.mapNotNullTo(result) {
            // matching
            val parametersource = modelSource.parameterSourceSet[it.guid]
            // Stored entries whose guid matches no parameter are skipped, so the result can be
            // shorter than the stored list.
            if (parametersource == null) {
                return@mapNotNullTo null
            }

            TrackingDataLine(parametersource.id.idString,
                    parametersource.nameOrShortIdString,
                    it.value,
                    it.weight)
        }
        return result
    }

    override fun matchSettings(settings: List<TrackingDataLine>): TrackingDataLineMatchResult {
        val res = TrackingDataLineMatchResult()
        // 一通り詰めておく
        res.notFindTarget.addAll(settings.map { it.id })

        modelSource.modelViewerSetting.trackCursorSettingList.forEach {
            val parametersource = modelSource.parameterSourceSet[it.guid] ?: return@forEach

            val name = parametersource.id?.idString ?: return@forEach
            val t = settings.find { it.id == name }
            if (t == null) {
                // Unmatched stored entries keep their current value and weight.
                res.notFindList.add(name)
            } else {
                // Every incoming id starts in notFindTarget and leaves it on a match; if an id
                // repeats, only one copy is removed.
                res.notFindTarget.remove(name)
                it.value = t.setting
                it.weight = t.weight
            }
        }
        return res
    }

    override fun markModified() {
        modelSource.document?.updateLastModifiedTime()
    }
}
