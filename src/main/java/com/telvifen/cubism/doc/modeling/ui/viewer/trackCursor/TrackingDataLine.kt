/*
 * Holds one cursor-tracking row: a parameter id, a display name, the axis setting and a weight.
 * JSONIC serializes it as Id, Setting, Weight in that order and skips the name.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.trackCursor

import com.telvifen.cubism.doc.modeling.ui.viewer.TrackCursorSettingItemType
import net.arnx.jsonic.JSONHint

class TrackingDataLine(
        @JSONHint(name = "Id", ordinal = 10)
        @JvmField
        var id: String = "",
        @JSONHint(ignore = true)
        @JvmField
        var name: String = "",
        @JSONHint(name = "Setting", ordinal = 20)
        @JvmField
        var setting: TrackCursorSettingItemType = TrackCursorSettingItemType.NONE,
        @JSONHint(name = "Weight", ordinal = 30)
        @JvmField
        var weight: Float = 1.0f
)
