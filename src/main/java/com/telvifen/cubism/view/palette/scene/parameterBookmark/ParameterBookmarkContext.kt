package com.telvifen.cubism.view.palette.scene.parameterBookmark

import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_SceneView

/**
 * The parameter bookmarks a view works on: those of the scene the view shows.
 */
class ParameterBookmarkContext(val viewContext: CEViewContext_SceneView) {
    /** The scene that carries the bookmarks. */
    val source: CSceneSource get() = viewContext.sceneSource
}

/** The bookmark context of a scene view; null for any other view. */
fun CEViewContext.parameterBookmarkContext(): ParameterBookmarkContext? =
    (this as? CEViewContext_SceneView)?.let { ParameterBookmarkContext(it) }
