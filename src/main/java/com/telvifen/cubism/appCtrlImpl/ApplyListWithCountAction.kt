/*
 * Zero-argument action that applies the held modeling items to a target, passing the viewer's
 * count option as the item count.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerUI_Main
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.ModelingItemTarget

/**
 * The same ArrayList object given to the constructor is passed to applyItems on each invocation.
 */
class ApplyListWithCountAction(private val target : ModelingItemTarget, private val items : ArrayList<CEViewContext_ModelingView.ModelingItem>, private val viewer : ViewerUI_Main) : () -> Unit {

    fun applyListWithCount() {
        // Falls back to 30 when the viewer has no count set
        target.applyItems(items, viewer.options().count()?.toInt() ?: 30)
    }

    override fun invoke() = applyListWithCount()
}
