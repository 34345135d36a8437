/*
 * Rebuilds the host tree without keeping the old selection, re-syncs the view's selection from the
 * rebuilt tree, then updates the deformer palette.
 */
package com.telvifen.cubism.view.palette.parts

import jp.lanlanex.ui.event.UiEvent

class RefreshPaletteAction(private val owner: PartsTreeTableView) : (UiEvent?) -> Unit {
    override fun invoke(p1: UiEvent?) {
        owner.host.refreshTree(keepSelection = false)
        owner.syncSelectionFromTree()
        owner.host.pack.updateDeformerPalette()
    }
}
