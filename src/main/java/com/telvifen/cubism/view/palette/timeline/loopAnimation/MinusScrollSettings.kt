package com.telvifen.cubism.view.palette.timeline.loopAnimation

import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.util.UUConfig
import kotlin.math.roundToInt

/** Settings related to minus scroll functionality */
object MinusScrollSettings {

    // region State Properties
    /** Whether minus scroll display is enabled (persisted in UU config) */
    var isShowMinusScroll: Boolean =
        UUConfig[
            "timelinePalette.timeline.show_minus_scroll_state",
            false
        ] as Boolean
        set(value) {
            // The config is written only when the value actually changes, which avoids redundant
            // saves. The field is still assigned in every case.
            if (value != field) {
                UUConfig["timelinePalette.timeline.show_minus_scroll_state"] = value
            }
            field = value
        }
    // endregion

    // region Minus Scroll Settings
    /** Minus scroll range setting mode (persisted in UU config) */
    @get:JvmName("minusScrollSettingValue")
    var minusScrollSetting: MinusScrollMode =
        UUConfig[
            "timelinePalette.timeline.minus_scroll_setting",
            MinusScrollMode.DURATION
        ] as MinusScrollMode
        set(value) {
            if (value != field) {
                UUConfig["timelinePalette.timeline.minus_scroll_setting"] = value
            }
            field = value
        }

    /** Custom setting for minus scroll range (in seconds) */
    @set:JvmName("minusScrollCustomRangeValueSet")
    var minusScrollCustomRange: Int =
        (UUConfig[
            "timelinePalette.timeline.minus_scroll_setting_custom_range",
            10
        ] as Number).toInt()
        set(value) {
            if (value != field) {
                UUConfig["timelinePalette.timeline.minus_scroll_setting_custom_range"] = value
            }
            field = value
        }

    /** Calculated minus scroll range in frames based on current settings */
    val minusScrollRange: Int
        get() {
            val scene = TimelineState.currentScene
            val range = scene?.let {
                when (minusScrollSetting) {
                    // DURATION adds no extra seconds, so its value of 0 is never multiplied here.
                    MinusScrollMode.DURATION ->
                        it.movieInfo.aeDuration

                    // This mode reuses its value of 5 as extra seconds on top of the scene
                    // duration. For example, with a duration of 100 at 30 fps the result is 100 +
                    // 150 = 250.
                    MinusScrollMode.DURATION_SECOND_5 ->
                        it.movieInfo.aeDuration +
                                (minusScrollSetting.value * it.movieInfo.fps).roundToInt()

                    // CUSTOM ignores its enum value and takes seconds from minusScrollCustomRange
                    // instead. For example, 10 seconds at 24 fps gives 240 frames.
                    MinusScrollMode.CUSTOM ->
                        (minusScrollCustomRange * it.movieInfo.fps).roundToInt()

                    else ->
                        (minusScrollSetting.value * it.movieInfo.fps).roundToInt()
                }
            } ?: 0
            // The result is 0 when no scene is open.
            return range
        }
    // endregion

    // region Helper Methods
    /** Clamps a position value to prevent negative positions when minus scroll is disabled */
    fun clampMinusScroll(value: Int): Int {
        // Negative values pass through unchanged only while minus scroll is shown.
        return if (!isShowMinusScroll && value < 0) 0 else value
    }
    // endregion

    // region Enums
    /** Minus scroll range setting mode */
    enum class MinusScrollMode(val value: Int) {
        /**
         * For the fixed modes, value is the number of seconds. For DURATION and CUSTOM, value is 0
         * and minusScrollRange does not use it.
         */
        DURATION(0),    // Minus range equals total time of the scene
        SECOND_3(3),               // Minus range is 3 seconds
        SECOND_5(5),               // Minus range is 5 seconds
        SECOND_10(10),             // Minus range is 10 seconds
        SECOND_20(20),             // Minus range is 20 seconds
        SECOND_30(30),             // Minus range is 30 seconds
        SECOND_60(60),             // Minus range is 60 seconds
        DURATION_SECOND_5(5),      // Minus range is total time of scene + 5 seconds
        CUSTOM(0)                  // User-defined minus range
    }
    // endregion

    fun getMinusScrollSetting(): MinusScrollMode = minusScrollSetting

    /** Sets the custom range of the minus scroll (in seconds). */
    fun setMinusScrollCustomRange(seconds: Int) {
        minusScrollCustomRange = seconds
    }

    /** A frame of a key selection: negative frames only while the minus scroll is shown. */
    fun normalizeFrame(frame: Int): Int = clampMinusScroll(frame)
}
