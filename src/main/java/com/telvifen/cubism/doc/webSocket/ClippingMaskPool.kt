package com.telvifen.cubism.doc.webSocket

import com.telvifen.util.UUConfig

/**
 * Thinning of the timeline during playback: with [ThinningMode.THINNING1] the rows of the timeline
 * show the values of every second frame only, so that playback keeps its frame rate on large
 * scenes. The mode is kept in the settings.
 */
object ClippingMaskPool {
    enum class ThinningMode { NO_THINNING, THINNING1 }

    /** The modes under their other name. */
    object Mode {
        val NO_THINNING: ThinningMode get() = ThinningMode.NO_THINNING
    }

    private const val KEY = "timelinePalette.timeline.thinning_mode"

    /**
     * A saved name that is not a mode, or no saved name, gives NO_THINNING.
     */
    var thinningMode: ThinningMode = ThinningMode.values().firstOrNull { it.name == UUConfig.get<String>(KEY, ThinningMode.NO_THINNING.name) } ?: ThinningMode.NO_THINNING
        private set

    private var counter = 0

    fun setMode(mode: ThinningMode) {
        thinningMode = mode
        UUConfig[KEY] = mode.name
        // Resetting makes the first frame after a mode change a shown one.
        reset()
    }

    fun dispatch(mode: ThinningMode) = setMode(mode)

    /** Starts the counting of frames again (at the start of a playback). */
    fun reset() {
        counter = 0
    }

    /** True when the rows skip this playback frame. */
    fun skipFrame(): Boolean = thinningMode == ThinningMode.THINNING1 && (counter++ % 2 == 1)
}
