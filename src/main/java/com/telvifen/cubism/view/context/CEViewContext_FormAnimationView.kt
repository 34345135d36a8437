package com.telvifen.cubism.view.context

import com.telvifen.cubism.doc.animation.CSceneInstance
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.palette.scene.parameterBookmark.CustomParameterBookmarkLabelController
import com.telvifen.cubism.view.palette.scene.parameterBookmark.ParameterBookmarkActions
import com.telvifen.inspector.HideInInspector

/**
 * フォームアニメーションのビュー: a modeling view of the model of a model track of a scene, whose
 * edits are form animation keys of that track ([track]) rather than keyforms of the model.
 */
class CEViewContext_FormAnimationView(
    doc: CModelingDocument,
    model: CModel,
    completePack: CECompletePack,
    /** The model track of the scene the view animates. */
    val track: CMvTrack_Live2DModel_Source
) : CEViewContext_ModelingView(doc, model, completePack) {

    /** The labels of the parameter bookmarks shown over the view. */
    @HideInInspector
    val parameterBookmarkLabelController = CustomParameterBookmarkLabelController(this)

    /**
     * Made only the first time no open scene view shows the scene, and kept from then on. The
     * getter below searches the scene views on every access, comparing scene sources by identity,
     * so a scene view opened later is used instead.
     */
    private val ownSceneInstance by lazy { CSceneInstance(track.sceneSource) }

    /** The instance of the scene of [track]: that of an open view of the scene, else one of its own. */
    @HideInInspector
    val sceneInstance: CSceneInstance
        get() = completePack.allViewContext.filterIsInstance<CEViewContext_SceneView>()
            .firstOrNull { it.sceneSource === track.sceneSource }?.sceneInstance ?: ownSceneInstance

    override fun initAction() {
        // The super call clears and registers the modeling actions, so the bookmark actions must
        // come after it; added before, they would be wiped.
        super.initAction()
        actionManager += ParameterBookmarkActions
    }
}
