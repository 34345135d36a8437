/*
 * On every drag gesture, asks AnimationController to update the target of the current context from
 * AppContext.Holder.instance.
 */
package com.telvifen.cubism.doc.animation

import com.telvifen.cubism.AppContext
import com.telvifen.cubism.appCtrlImpl.AnimationController
import com.telvifen.ui.event.DragGesture

internal object DragAnimationUpdater : (DragGesture) -> Unit {
    override fun invoke(p1: DragGesture) {
        OnEvent(p1)
    }

    private fun OnEvent(e: DragGesture) {
        AnimationController.update(AppContext.Holder.instance.current.target())
    }
}
