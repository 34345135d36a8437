package com.telvifen.cubism.doc.animation.ui

import com.telvifen.cubism.doc.animation.CSceneSource

/**
 * Tells the animation views (timeline, inspector, canvas) that a scene or the selection of
 * parameter controllers changed; the views register their listeners here.
 */
object AnimationUiNotifier {
    val instance get() = this

    private val sceneListeners = ArrayList<(CSceneSource) -> Unit>()
    private val selectionListeners = ArrayList<() -> Unit>()

    fun addSceneSourceListener(listener: (CSceneSource) -> Unit) {
        sceneListeners.add(listener)
    }

    fun addSelectionListener(listener: () -> Unit) {
        selectionListeners.add(listener)
    }

    fun removeSceneSourceListener(listener: (CSceneSource) -> Unit) {
        sceneListeners.remove(listener)
    }

    fun removeSelectionListener(listener: () -> Unit) {
        selectionListeners.remove(listener)
    }

    /** The tracks or controllers of [scene] changed. */
    fun notifySceneSourceChanged(scene: CSceneSource) {
        scene.document?.updateLastModifiedTime()
        for (listener in sceneListeners.toList()) listener(scene)
    }

    /** The selection of markers or points changed. */
    fun notifySelectionChanged() {
        for (listener in selectionListeners.toList()) listener()
    }
}
