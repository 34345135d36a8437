package com.telvifen.cubism.doc.modeling.ui.viewer.tree

import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerUI_Panel
import com.telvifen.inspector.inspectorTree.TreeNodeValue
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.tree.CTree

/**
 * The object tree of the viewer's model (for developers): the model source as the inspector tree
 * shows it, with the inspector of the side panel showing the selected nodes.
 */
class ViewerTreePanel(private val viewerPanel: ViewerUI_Panel) {

    private val tree = CTree<TreeNodeValue>()

    /**
     * Any update through the selector rebuilds the whole tree.
     */
    private val selector = object : TreeSelector() {
        override fun update() = refresh()
    }

    init {
        selector.setCompletePack(viewerPanel.activeDocument.completePack)
        ViewerTreeBuilder.bindTreeListeners(this, tree, selector, viewerPanel.activeDocument.completePack)
        // Created only for its hookup to this panel; the instance is not kept.
        TreeDragDropController(this)
        refresh()
    }

    fun tree(): CTree<TreeNodeValue> = tree

    /** The viewer panel the tree belongs to. */
    fun host(): ViewerUI_Panel = viewerPanel

    /** Builds the tree again from the model source. */
    fun refresh() {
        // When nothing can be built, the previous tree stays shown.
        val root = ViewerTreeBuilder.buildItem(viewerPanel.activeDocument.modelSource, selector) ?: return
        tree.setRoot(root)
    }

    companion object {
        /** The node value showing [target]. */
        fun createNodeValue(target: Any, selector: TreeSelector): TreeNodeValue = TreeNodeValue(target)
    }
}
