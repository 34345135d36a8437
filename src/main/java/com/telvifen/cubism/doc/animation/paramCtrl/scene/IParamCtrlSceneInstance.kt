package com.telvifen.cubism.doc.animation.paramCtrl.scene

import com.telvifen.cubism.doc.animation.movie.core.FramePos

/**
 * A shown scene in which parameter controller markers are drawn and picked: the track instances
 * (through [ParamCtrlSceneHost]) and the frame shown.
 */
interface IParamCtrlSceneInstance : ParamCtrlSceneHost {
    /**
     * The frame at which markers are drawn and picked.
     */
    fun getCurrentTime(): FramePos
}
