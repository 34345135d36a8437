package com.telvifen.cubism.doc.modeling.ui.viewer.sceneBlending

import com.telvifen.cubism.doc.animation.CSceneBlendingSettings
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerData
import com.telvifen.cubism.doc.modeling.ui.viewer.sceneBlending.viewerData_SceneBlending.PlaylistData

/**
 * The scene blending settings of the animation linked to the viewer's model: its playlists, scene
 * groups and scenes. Without a linked animation all lists are empty.
 */
class SceneBlendingRepository(private val viewerData: ViewerData) {

    /** The settings, or null without a linked animation. */
    val settings: CSceneBlendingSettings?
        get() = viewerData.animationFileContent()?.animation?.sceneBlendingSettings

    /**
     * Each playlist is wrapped with its name and item list. The result is empty without a linked
     * animation.
     */
    fun playlists(): List<PlaylistData> =
        settings?.playlists.orEmpty().map { PlaylistData(it.name, it.list) }

    /**
     * Empty without a linked animation.
     */
    fun sceneGroups(): List<CSceneBlendingSettings.SceneGroup> = settings?.sceneGroups.orEmpty()

    /** The scenes of the linked animation, or null without one. */
    fun sceneDocuments(): List<CSceneDocument>? = viewerData.animationFileContent()?.sceneDocs
}
