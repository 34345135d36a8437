/*
 * Action callback that ignores the event and tells the scene document to open its scene.
 */
package com.telvifen.cubism.doc.animation

import com.telvifen.ui.event.ActionEventWrapper

internal class OpenSceneHandler(private val document: CSceneDocument) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        document.openScene()
    }
}
