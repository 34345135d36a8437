/*
 * Action-event callback that restores the Bezier extension via recover(), then refreshes the
 * inspector tree item so it shows the restored state.
 */
package com.telvifen.cubism.doc.model.extension.warpBezier

import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.event.ActionEventWrapper

internal class RecoverOnEventHandler(
    private val extension: CWarpDeformerBezierExtension,
    private val inspectorTreeItem: TreeSelector
) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        extension.recover()
        inspectorTreeItem.update()
    }
}
