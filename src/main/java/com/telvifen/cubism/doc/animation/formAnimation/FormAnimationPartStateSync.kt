package com.telvifen.cubism.doc.animation.formAnimation

import com.telvifen.cubism.pack.CECompletePack

/**
 * Keeps the form animation views in step when the visibility or the lock of parts changes in the
 * modeling view.
 */
object FormAnimationPartStateSync {
    /**
     * Both handlers do the same refresh, because a change of visibility or lock needs the same
     * redraw.
     */
    fun onVisibilityChanged(pack: CECompletePack) = FormAnimationHelper.refreshFormAnimationViews(pack)

    fun onLockChanged(pack: CECompletePack) = FormAnimationHelper.refreshFormAnimationViews(pack)
}
