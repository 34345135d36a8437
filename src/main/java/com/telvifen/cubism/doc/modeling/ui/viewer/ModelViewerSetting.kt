/*
 * Keeps the model's stored cursor-tracking settings in step with its parameters, one setting per
 * parameter, and copies them deeply. reorganizeTrackCursorSettings builds the new list in
 * parameter order. It replaces the stored list only when the new list differs, which relies on
 * TrackCursorSetting comparing by value.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.modeling.ui.viewer.trackCursor.TrackCursorSettingClassifier
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import com.telvifen.type.CParameterGuid

/**
 * モデルに保存されるビューアの設定（カーソル追従の設定）。
 */
@SerializableClass
class ModelViewerSetting : ICopyable {

    /** パラメータごとのカーソル追従設定（パラメータの並び順） */
    @Serialize
    val trackCursorSettingList: CArrayList<TrackCursorSetting> = CArrayList()

    /**
     * カーソル追従設定をモデルのパラメータに合わせる。無くなったパラメータの設定は捨て、
     * 設定の無いパラメータには ID から分類した設定を足し、パラメータの並び順に並べ直す。
     *
     * @return 設定が変わったとき true
     */
    fun reorganizeTrackCursorSettings(parameterSources: List<CParameterSource>): Boolean {
        // If two settings share a guid, the last one wins, so duplicates collapse into a single
        // entry.
        val byGuid = trackCursorSettingList.associateBy { it.guid }
        val organized = parameterSources.map { source ->
            byGuid[source.guid] ?: TrackCursorSetting(source.guid, TrackCursorSettingClassifier.classify(source.id.idString), 1f)
        }
        // Lists compare element by element through TrackCursorSetting.equals, so the same settings
        // in the same order return false and leave the list untouched. A dropped parameter, for
        // example, makes the new list shorter and so different.
        if (organized == trackCursorSettingList.toList()) return false
        trackCursorSettingList.clear()
        trackCursorSettingList.addAll(organized)
        return true
    }

    override fun deepCopy(param: CopyParam): ModelViewerSetting {
        val ret = ModelViewerSetting()
        ret.reinit(this, param)
        return ret
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as? ModelViewerSetting ?: throw IllegalStateException("reinit type mismatch : $source")
        trackCursorSettingList.clear()
        // Each setting is copied, so the copy shares no TrackCursorSetting with the source.
        src.trackCursorSettingList.mapTo(trackCursorSettingList) { it.deepCopy(param) }
    }

    /**
     * 一つのパラメータのカーソル追従設定。
     *
     * @param guid 対象パラメータ
     * @param value 追従する軸
     * @param weight 追従の強さ（1 で最大）
     */
    @SerializableClass
    class TrackCursorSetting(
        @Serialize var guid: CParameterGuid = CParameterGuid.none(),
        @Serialize var value: TrackCursorSettingItemType = TrackCursorSettingItemType.NONE,
        @Serialize var weight: Float = 1f
    ) : ICopyable {

        override fun deepCopy(param: CopyParam): TrackCursorSetting = TrackCursorSetting(guid, value, weight)

        override fun reinit(source: ICopyable, param: CopyParam) {
            val src = source as TrackCursorSetting
            guid = src.guid
            value = src.value
            weight = src.weight
        }

        override fun equals(other: Any?): Boolean =
            other is TrackCursorSetting && other.guid == guid && other.value == value && other.weight == weight

        /**
         * Hashes the same three fields that equals compares, so equal settings hash alike.
         */
        override fun hashCode(): Int = (guid.hashCode() * 31 + value.hashCode()) * 31 + weight.hashCode()
    }
}
