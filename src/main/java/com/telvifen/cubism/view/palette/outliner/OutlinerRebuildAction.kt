/*
 * Wraps OutlinerTreeBuilder.install as a no-argument function value, so the install can be passed
 * anywhere a () -> Unit is accepted; invoke simply calls runBuild.
 */
package com.telvifen.cubism.view.palette.outliner

import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.event.DragGesture
import com.telvifen.ui.event.WidgetMouseEvent
import com.telvifen.ui.tree.CTree

private class OutlinerRebuildAction(
    private val palette: InternalCtrl_OutlinerPalette,
    private val tree: CTree<InternalCtrl_OutlinerPalette.TreeItem>,
    private val listener: DragGesture,
    private val treeListener: TreeSelector,
    private val pack: CECompletePack,
) : () -> Unit {

    fun runBuild() {
        // Throws ClassCastException if the DragGesture is not a WidgetMouseEvent.
        OutlinerTreeBuilder.install(palette, tree, listener as WidgetMouseEvent, treeListener, pack)
    }

    override fun invoke() {
        runBuild()
    }
}
