package com.telvifen.cubism.setting

/**
 * モーションパス表示の設定。
 */
class MotionPathCommonSetting {
    /** The motion path of the animation (scene) views. */
    val animation = MotionPathSetting("MotionPathSetting.animation.isEnable")
}
