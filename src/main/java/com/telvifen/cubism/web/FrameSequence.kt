/*
 * Holds one image sequence read from JSON: the keys Interval, Fps and Images map to these fields
 * in that ordinal order, and the constructor defaults are 50000, 30 and an empty list.
 */
package com.telvifen.cubism.web

import net.arnx.jsonic.JSONHint

/**
 * 構成List単位の定義。
 */
internal class FrameSequence {
    @JSONHint(name = "Interval", type = Int::class, ordinal = 0)
    @JvmField
    var interval: Int

    @JSONHint(name = "Fps", type = Int::class, ordinal = 10)
    @JvmField
    var fps: Int

    @JSONHint(name = "Images", type = List::class, ordinal = 20)
    @JvmField
    var files: List<ImageEntry>


    /**
     * Constructor
     */
    @JvmOverloads constructor(interval: Int = 50000, fps: Int = 30, images: List<ImageEntry> = kotlin.collections.ArrayList<ImageEntry>()) {
        this.interval = interval
        this.fps = fps
        this.files = images
    }
}
