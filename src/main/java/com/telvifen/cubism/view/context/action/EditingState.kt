package com.telvifen.cubism.view.context.action

import com.telvifen.cubism.CEAppCtrl

/** Whether an edit of the current document is under way (an action is changing the model). */
object EditingState {
    val instance get() = this

    /**
     * False when there is no current edit mode.
     */
    fun isEditing(): Boolean = CEAppCtrl.getInstance().completePack.currentEditMode?.isEditing() ?: false
}
