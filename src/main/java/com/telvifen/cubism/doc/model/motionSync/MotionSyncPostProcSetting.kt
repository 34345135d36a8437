package com.telvifen.cubism.doc.model.motionSync

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.serialize.SerializableClass

/**
 * The post-processing of analysed motion sync values: how much of them is blended in
 * ([blendPercentage], 0..1), over how many samples they are smoothed ([smoothAmount], 1..100) and
 * at how many samples per second they are produced ([sampleRate], 1..120).
 */
@SerializableClass
class MotionSyncPostProcSetting : ICopyable {

    /**
     * The defaults 1, 1 and 60 all lie in their ranges, so a new setting passes the
     * post-processing checks.
     */
    var blendPercentage: Float = 1f

    var smoothAmount: Int = 1

    var sampleRate: Float = 60f

    /** Whether [blendPercentage] lies in its range. */
    fun isBlendValid() = blendPercentage in BLEND_RANGE

    /** Whether [smoothAmount] lies in its range. */
    fun isSmoothValid() = smoothAmount in SMOOTH_RANGE

    /** Whether [sampleRate] lies in its range. */
    fun isSampleRateValid() = sampleRate in SAMPLE_RATE_RANGE

    override fun deepCopy(param: CopyParam): MotionSyncPostProcSetting =
        MotionSyncPostProcSetting().also { it.reinit(this, param) }

    override fun reinit(source: ICopyable, param: CopyParam) {
        if (source !is MotionSyncPostProcSetting) throw IllegalStateException("reinit type mismatch : $source")
        blendPercentage = source.blendPercentage
        smoothAmount = source.smoothAmount
        sampleRate = source.sampleRate
    }

    companion object {
        /**
         * Closed ranges, so both ends are valid; NaN lies in no range, so it is invalid.
         */
        val BLEND_RANGE = 0f..1f
        val SMOOTH_RANGE = 1..100
        val SAMPLE_RATE_RANGE = 1f..120f
    }
}
