package com.telvifen.cubism.view.palette.timeline.loopAnimation

import com.telvifen.cubism.doc.animation.movie.effect.ICMvEffect

/**
 * A track whose effects the loop edit assist edits, by the keys below.
 */
interface ILoopEditable {
    /** The effects of the track by their keys. */
    fun getCMvEffectParams(): HashMap<String, ICMvEffect?>

    /**
     * Keys of the map from getCMvEffectParams; a key can map to null.
     */
    companion object {
        fun getKeyParamKey(): String = "keyParam"
        fun getPartsVisibleKey(): String = "partsVisible"
        fun getVisualKey(): String = "visual"
        fun getLipSyncKey(): String = "lipSync"
        fun getEyeBlinkKey(): String = "eyeBlink"
        fun getParamCtrlKey(): String = "paramCtrl"
    }
}
