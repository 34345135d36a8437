package com.telvifen.cubism.doc.animation.ui

import com.telvifen.cubism.doc.animation.CSceneSource

/**
 * Tells the animation views (timeline, inspector, canvas) that a scene or the selection of
 * parameter controllers changed; the views register their listeners here.
 */
object AnimationUiNotifier {
    /**
     * Listeners are called in the order they were added.
     */
    private val sceneListeners = ArrayList<(CSceneSource) -> Unit>()
    private val selectionListeners = ArrayList<() -> Unit>()

    /** The tracks or controllers of [scene] changed. */
    fun notifySceneSourceChanged(scene: CSceneSource) {
        // The document's modified time is stamped before any listener runs.
        scene.document?.updateLastModifiedTime()
        // Iterating a copy lets a listener add or remove listeners while it is being called.
        for (listener in sceneListeners.toList()) listener(scene)
    }

    /** The selection of markers or points changed. */
    fun notifySelectionChanged() {
        for (listener in selectionListeners.toList()) listener()
    }
}
