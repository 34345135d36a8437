/*
 * Holds the value a model parameter takes for one audio feature: the feature's id lives in the
 * base class, the target here. The target has no setter, so changing it means putting a new detail
 * in the map, as correctSetting does when it clamps targets to a parameter's range. Copies,
 * checksums and value comparisons all go by the audio id and the target.
 */
package com.telvifen.cubism.doc.model.motionSync.data

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.MotionSyncUIHelper
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import java.util.Objects

/**
 * マッピング詳細 形状設定用: the value a model parameter takes when the audio feature
 * [audioId] is heard.
 */
@SerializableClass
class ShapeMappingDetail : AMappingDetail {
    @Serialize
    private var target: Float = 0f

    @Deprecated("For serialize")
    constructor()

    constructor(audioId: String, target: Float) : super(audioId) {
        this.target = target
    }

    fun getTarget(): Float = target

    override fun getPropertyStrByXmlLabel(label: String): String {
        // Only the label "target" is known, printed with one decimal; any other label throws.
        return when (label) {
            "target" -> MotionSyncUIHelper.oneDecimalFormat.format(target)
            else -> throw IllegalStateException("illegal state : Not Impl : $label")
        }
    }

    override fun reinit(copyable: ICopyable, param: CopyParam) {
        if (copyable !is ShapeMappingDetail) {
            throw IllegalStateException("reinit type mismatch : $copyable")
        }
        this._audioId = copyable.audioId
        this.target = copyable.target
    }

    override fun deepCopy(param: CopyParam): ShapeMappingDetail = ShapeMappingDetail(audioId, target)

    override fun checksum(): Int = Objects.hash(audioId, target)

    override fun equalsValue(other: AMappingDetail): Boolean =
        other is ShapeMappingDetail && audioId == other.audioId && target == other.target
}
