package com.telvifen.cubism.doc.animation.formAnimation

import com.telvifen.util.UUConfig

/**
 * What the form animation view shows beside the model: the timeline tab of the track and the
 * scene around the model. Kept in the user settings.
 */
object FormAnimationViewSetting {
    /**
     * Both settings read as true (shown) until the user sets them.
     */
    private const val TAB_VISIBLE_KEY = "FormAnimation.View.isTabVisible"
    private const val SCENE_VISIBLE_KEY = "FormAnimation.View.isSceneVisible"

    fun isTabVisible(): Boolean = UUConfig.get(TAB_VISIBLE_KEY, true)

    fun setTabVisible(visible: Boolean) {
        UUConfig.set(TAB_VISIBLE_KEY, visible)
    }

    fun isSceneVisible(): Boolean = UUConfig.get(SCENE_VISIBLE_KEY, true)

    fun setSceneVisible(visible: Boolean) {
        UUConfig.set(SCENE_VISIBLE_KEY, visible)
    }
}
