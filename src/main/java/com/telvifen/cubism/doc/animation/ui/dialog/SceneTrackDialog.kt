package com.telvifen.cubism.doc.animation.ui.dialog

import com.telvifen.cubism.doc.animation.CSceneSource

/**
 * The settings of a scene track chosen in its settings dialog
 * ([com.telvifen.cubism.doc.animation.ui.sceneTrack.SceneTrackSettingDialog]).
 */
object SceneTrackDialog {

    /**
     * Every member is a read-only val, so a holder of this interface cannot change the chosen
     * settings through it.
     */
    interface SceneTrackInfo {
        /** The scene the track shows. */
        val resourceScene: CSceneSource

        /** Whether the track shows the work area of the scene rather than all of it. */
        val isWorkAreaRefer: Boolean

        /** Whether the time shown is remapped by a curve. */
        val isUseTimeRemap: Boolean
    }
}
