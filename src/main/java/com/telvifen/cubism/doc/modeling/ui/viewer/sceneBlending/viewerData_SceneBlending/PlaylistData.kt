package com.telvifen.cubism.doc.modeling.ui.viewer.sceneBlending.viewerData_SceneBlending

import com.telvifen.cubism.doc.animation.CSceneBlendingSettings

/**
 * A playlist as the viewer lists it: its name and the scenes and scene groups it plays, in order.
 */
class PlaylistData(private val name: String, private val list: List<CSceneBlendingSettings.PlaylistItem> = emptyList()) {

    /** The scenes and scene groups of the playlist, by guid. */
    fun getList(): List<CSceneBlendingSettings.PlaylistItem> = list

    /**
     * JList and combo box renderers show a playlist by this name.
     */
    override fun toString(): String = name
}
