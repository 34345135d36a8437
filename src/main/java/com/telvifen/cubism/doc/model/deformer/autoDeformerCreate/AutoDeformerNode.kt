/*
 * A tree item holding TreeNodeData whose children live in the underlying Swing
 * DefaultMutableTreeNode and are read back through each child's user object.
 */
package com.telvifen.cubism.doc.model.deformer.autoDeformerCreate

import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.ui.tree.TreeItem
import javax.swing.tree.DefaultMutableTreeNode

class AutoDeformerNode : TreeItem<TreeNodeData> {
    constructor(data: TreeNodeData) : super(data)

    /**
     * Children are appended in list order, and handler already exists by then because property
     * initializers run before this body.
     */
    constructor(data: TreeNodeData, children: List<AutoDeformerNode>) : super(data) {
        children.forEach { insertNode(it) }
    }

    val handler = ADTreeNodeHandler(this)

    /**
     * Recomputed on each read, skipping children whose user object is not an AutoDeformerNode.
     */
    val childNodes get() = node.children().toList().mapNotNull { ((it as? DefaultMutableTreeNode)?.userObject as? AutoDeformerNode) }

    fun replaceChildren(newChildNodes: List<AutoDeformerNode>) {
        node.removeAllChildren()
        newChildNodes.forEach { insertNode(it) }
    }

    val deformerSource: ACDeformerSource? get() = (value as? DeformerItem)?.source

    val parentNode get() = parent as? AutoDeformerNode

    /** このノードのデータ（[value]） */
    val data: TreeNodeData? get() = value

    /** このノードと子孫のすべて（先行順） */
    fun allItems(): List<TreeItem<TreeNodeData>> = getAllTreeItems()

    /**
     * アートメッシュのノードがデフォーマーのノード（作るデフォーマーのノードも）の下にあるとき（割り当て済み）
     * true。アートメッシュ以外のノードは常に true
     */
    val isBoundAssignableDrawables: Boolean
        get() = value !is DeformerNodeData || parentNode?.value.let {
            // A DeformerNodeData node with no parent item yields false, since null matches neither
            // branch.
            it is DeformerItem || (it is DeformerTargetItem && it.target != DeformerTarget.NOTHING)
        }

    fun removeNode(target: AutoDeformerNode) {
        // Does nothing unless target is a direct child.
        if (node.isNodeChild(target.node)) node.remove(target.node)
    }

    // An index outside the current children appends at the end
    fun insertNode(targetNode: AutoDeformerNode, index: Int = -1) {
        // With three children, index 1 stays 1 while -1 or 5 becomes 3.
        val i = if (index < 0 || node.childCount <= index) node.childCount else index
        insertChild(i, targetNode)
    }

    /**
     * Includes this node itself, so a lone DeformerNodeData node returns true.
     */
    fun hasDeformerNode() = allItems().any { it.value is DeformerNodeData }
}
