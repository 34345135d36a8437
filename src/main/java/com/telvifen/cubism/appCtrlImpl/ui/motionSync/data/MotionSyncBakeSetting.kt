/*
 * Holds the motion-sync bake options. Only the curve flag and the adjust-tracks flag are loaded
 * from the shared config when an instance is built and written back by saveToConfig; the other
 * fields live in memory only. reinit copies all five fields in place, deepCopy creates a new
 * instance, and checksum hashes all five fields.
 */
package com.telvifen.cubism.appCtrlImpl.ui.motionSync.data

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.util.UUConfig
import java.util.Objects

class MotionSyncBakeSetting : ICopyable {
    var isMakingCurve: Boolean = true

    var isAdjustTracksLen: Boolean = false


    var audioLevelLimit = 0.01f


    var isMicInput = false


    var audioLevelEffectRatio: Float = 0f

    init {


        // Index 0 of the names array pairs with index 0 of the defaults; the cast assumes the
        // stored value is a Boolean.
        isMakingCurve = UUConfig.instance.get(PARAM_CONFIG_NAMES[0], PARAM_DEFAULT_VALUES[0]) as Boolean
        isAdjustTracksLen = UUConfig.instance.get(PARAM_CONFIG_NAMES[1], PARAM_DEFAULT_VALUES[1]) as Boolean
    }

    override fun reinit(copyable: ICopyable, param: CopyParam) {
        if (copyable is MotionSyncBakeSetting) {
            this.audioLevelLimit = copyable.audioLevelLimit
            this.isMakingCurve = copyable.isMakingCurve
            this.isMicInput = copyable.isMicInput
            this.audioLevelEffectRatio = copyable.audioLevelEffectRatio
            this.isAdjustTracksLen = copyable.isAdjustTracksLen
        } else {
            throw IllegalStateException("reinit type mismatch : $copyable")
        }
    }

    override fun deepCopy(param: CopyParam): MotionSyncBakeSetting {
        val setting = MotionSyncBakeSetting()
        // The fresh instance has already loaded the config flags in its init; reflectCopy then
        // fills it from this instance.
        ICopyable.ICopyableDefaults.reflectCopy(setting, this)
        return setting
    }


    /**
     * Any exception is printed and swallowed, so a failed save leaves the caller unaware.
     */
    fun saveToConfig() {
        try {


            UUConfig.instance.set(PARAM_CONFIG_NAMES[0], isMakingCurve)
            UUConfig.instance.set(PARAM_CONFIG_NAMES[1], isAdjustTracksLen)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Any change to one of the five fields usually changes the result, but two different settings
     * can still produce the same hash.
     */
    fun checksum(): Int {
        return Objects.hash(audioLevelLimit, isMakingCurve, isMicInput, audioLevelEffectRatio, isAdjustTracksLen )
    }

    companion object {

        /**
         * Parallel with PARAM_DEFAULT_VALUES by index.
         */
        private val PARAM_CONFIG_NAMES = arrayOf<String>("IsMakingCurve", "IsAdjustTracksLen")

        private val PARAM_DEFAULT_VALUES = arrayOf<Boolean>(true,false)
        const val LIPSYNC_TIME_OFFSET = 0.1f
        const val MOTIONSYNC_TIME_OFFSET = 0.04f
    }
}
