package com.telvifen.cubism.view.palette.timeline.Utils

import com.telvifen.cubism.doc.webSocket.ClippingMaskPool
import com.telvifen.inspector.BooleanDef
import com.telvifen.inspector.InspectableClass
import com.telvifen.inspector.IntDef
import com.telvifen.util.UUConfig

/**
 * アニメーションのプレビュー設定: the frames of onion skin shown before and after the current frame
 * (the range the timeline's header draws and its handles drag) and the thinning of the timeline's
 * rows during playback. Each value is saved as it is set.
 */
@InspectableClass
object AnimationPreviewSetting {

    /**
     * The setter does not check min = 0 and stores any value it is given. With nothing saved, the
     * default is 3.
     */
    @IntDef(min = 0, order = 100)
    var onionSkinBefore: Int = (UUConfig["timelinePalette.timeline.onionskin_before", 3] as Number).toInt()
        set(value) {
            field = value
            UUConfig["timelinePalette.timeline.onionskin_before"] = value
        }

    /**
     * Same default and saving as onionSkinBefore, under its own key.
     */
    @IntDef(min = 0, order = 110)
    var onionSkinAfter: Int = (UUConfig["timelinePalette.timeline.onionskin_after", 3] as Number).toInt()
        set(value) {
            field = value
            UUConfig["timelinePalette.timeline.onionskin_after"] = value
        }

    /** The rows show the values of every second frame only while the timeline plays. */
    @BooleanDef(order = 200)
    var playbackThinning: Boolean
        get() = ClippingMaskPool.thinningMode == ClippingMaskPool.ThinningMode.THINNING1
        set(value) = ClippingMaskPool.setMode(if (value) ClippingMaskPool.ThinningMode.THINNING1 else ClippingMaskPool.ThinningMode.NO_THINNING)
}
