/*
 * When the playlist changes, stops playback and rebuilds the scene list, then rewinds the selected
 * scene's motion and makes it the motion player.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer

import com.telvifen.cubism.doc.modeling.ui.viewer.sceneBlending.viewerData_SceneBlending.PlaylistData

internal class PlaylistChangeHandler(
    private val viewerMain: ViewerUI_Main,
    private val panel: ViewerUI_Main.MainPanel
) : (PlaylistData?) -> Unit {
    override fun invoke(data: PlaylistData?) {
        viewerMain.setPlaying(false)
        panel.updateSceneList()
        // The selection is read after the list rebuild; without a combo box or a selected motion,
        // only the stop and rebuild happen.
        panel.cmbSceneList?.let {
            (it.selectedItem as ViewerUI_Main.SceneItem?)?.motion()?.let { fragment ->
                fragment.setIndex(0)
                viewerMain.viewerData.motionPlayer = fragment
                viewerMain.sidePanel.refresh()
            }
        }
    }
}
