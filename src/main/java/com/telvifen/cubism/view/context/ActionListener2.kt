/*
 * Callback that receives each action context through onAction.
 */
package com.telvifen.cubism.view.context

import com.telvifen.cubism.view.context.actionManager.ActionContext

interface ActionListener2 {
    fun onAction(action: ActionContext)
}
