package com.telvifen.cubism.view.palette.scene.parameterBookmark

import com.telvifen.cubism.view.context.actionManager.ActionContext

/**
 * ビューに出るブックマークラベル: a label over the view that the mouse picks ([isHit]) and drags.
 * Press goes to the label hit; release and drag go to every label, which each decides whether it
 * takes part.
 */
interface ICustomParameterBookmarkLabel {

    /** Whether the mouse of [context] is over the label. */
    fun isHit(context: ActionContext): Boolean

    fun mouseDown(context: ActionContext)

    fun mouseDrag(context: ActionContext)

    /**
     * Sent to every label, pressed or not, so a label that was not pressed must do nothing here.
     */
    fun mouseRelease(context: ActionContext)
}
