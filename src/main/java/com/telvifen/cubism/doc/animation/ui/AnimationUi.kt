package com.telvifen.cubism.doc.animation.ui

import com.telvifen.cubism.setting.AppSetting

/**
 * Refreshes what shows the animation being edited: the scene of the current document, the
 * inspector and the canvas.
 */
object AnimationUi {
    fun refresh() {
        // Without an app controller or complete pack, nothing is refreshed.
        val pack = AppSetting.appCtrl?.completePack ?: return
        val doc = pack.currentDoc as? com.telvifen.cubism.doc.animation.CSceneDocument
        // Only a scene document notifies the scene listeners; the inspector and canvas are
        // refreshed either way.
        doc?.let { AnimationUiNotifier.notifySceneSourceChanged(it.sceneSource) }
        pack.updateInspector()
        pack.repaintCanvas()
    }
}
