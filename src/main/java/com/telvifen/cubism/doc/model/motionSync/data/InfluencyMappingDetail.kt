/*
 * Holds the influence, scale and reverse flag of one audio id for a mapping, and serializes them
 * through the annotated fields. The values are exposed as strings for each XML label. reinit
 * copies them into an existing instance and deepCopy copies them into a new one. checksum compares
 * them roughly, and equalsValue compares them field by field.
 */
package com.telvifen.cubism.doc.model.motionSync.data

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.MotionSyncUIHelper
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import java.util.Objects

/**
 * マッピング詳細 影響値設定用
 */
@SerializableClass
class InfluencyMappingDetail : AMappingDetail {
    @Serialize
    var influence: Float = 0f
    @Serialize
    var scale: Float = 1.0f
    @Serialize
    var isReverse: Boolean = false

    @Deprecated("For serialize")
    constructor()

    constructor(audioId: String, influence: Float, scale: Float, isReverse: Boolean) : super(audioId) {
        this.influence = influence
        this.scale = scale
        this.isReverse = isReverse
    }

    /**
     * Scale and influence pass through the shared one-decimal formatter, and any unknown label
     * throws.
     */
    override fun getPropertyStrByXmlLabel(label: String): String {
        return when (label) {
            "is_reverse" -> isReverse.toString()
            "scale" -> MotionSyncUIHelper.oneDecimalFormat.format(scale)
            "influence" -> MotionSyncUIHelper.oneDecimalFormat.format(influence)
            else -> {
                throw IllegalStateException("illegal state : Not Impl : $label")
            }
        }
    }

    /**
     * Every field is overwritten from the source, which must be the same class.
     */
    override fun reinit(copyable: ICopyable, param: CopyParam) {
        if (copyable !is InfluencyMappingDetail) {
            throw IllegalStateException("reinit type mismatch : $copyable")
        }

        this._audioId = copyable.audioId
        this.influence = copyable.influence
        this.scale = copyable.scale
        this.isReverse = copyable.isReverse
    }

    /**
     * Returns a new instance that carries the same four values.
     */
    override fun deepCopy(param: CopyParam): InfluencyMappingDetail {
        return InfluencyMappingDetail(audioId, influence, scale, isReverse)
    }

    /**
     * Equal values give equal checksums, but matching checksums do not prove equality, so use
     * equalsValue for that.
     */
    override fun checksum(): Int {
        return Objects.hash(
            audioId, influence, scale, isReverse
        )
    }

    /**
     * The Float fields use IEEE comparison, so a NaN influence or scale never matches, while 0.0
     * and -0.0 do match.
     */
    override fun equalsValue(other: AMappingDetail): Boolean {
        if (other !is InfluencyMappingDetail) {
            return false
        }

        if (audioId != other.audioId) {
            return false
        }
        if (influence != other.influence) {
            return false
        }
        if (scale != other.scale) {
            return false
        }
        if (isReverse != other.isReverse) {
            return false
        }

        return true
    }
}
