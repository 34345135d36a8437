package com.telvifen.cubism.appCtrlImpl.ui.motionSync.analyzer

import com.telvifen.cubism.doc.model.motionSync.CMotionSyncSettingSource
import com.telvifen.cubism.doc.model.motionSync.MotionSyncMappingSetting

/**
 * Base for analyzers that turn one block of analysed values into a map from Cubism parameter id to
 * value, where null marks a parameter with no value for that block.
 */
abstract class MotionSyncAnalyzer(val settingSource: CMotionSyncSettingSource) {
    abstract fun analyze(
        samples: FloatArray,
        processedSamples: Int,
        prevParameters: MutableMap<String, Float?>,
        smoothedParameters: MutableMap<String, Float?>
    ): Map<String, Float?>?

    abstract val defaultValues: Map<String, Float?>

    val mapping: MotionSyncMappingSetting
        get() = settingSource.mapping

    /** A new, modifiable copy of [defaultValues]: a frame to start from or to fill while analysing. */
    @JvmName("copyDefaultValues")
    fun getDefaultValues(): MutableMap<String, Float?> = LinkedHashMap(defaultValues)
}
