package com.telvifen.cubism.view.palette.outliner

import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.event.WidgetMouseEvent
import com.telvifen.ui.tree.CTree
import com.telvifen.ui.tree.TreeNode
import java.util.IdentityHashMap

/**
 * アウトライナのツリー構築: turns the tree of [ICTreeAccessible] objects under a backend object
 * into tree nodes, and ties the tree's selection to the inspector.
 */
object OutlinerTreeBuilder {
    /** How deep the tree is built below the object it starts from. */
    private const val MAX_DEPTH = 12

    /**
     * Makes [tree] show the selected items in the inspector: on a selection the selected targets
     * become the palette's selection and the inspector selection.
     */
    fun install(
        palette: InternalCtrl_OutlinerPalette,
        tree: CTree<InternalCtrl_OutlinerPalette.TreeItem>,
        treeListener: TreeSelector,
        pack: CECompletePack,
    ) {
        // Items whose target resolves to null are dropped, so targets can be shorter than the
        // selection.
        tree.setOnTreeItemSelected { selection ->
            val targets = selection.getSelectedItems().mapNotNull { it.value?.resolveTarget() }
            palette.selectedItems.clear()
            palette.selectedItems.addAll(targets)
            treeListener.items = targets
            treeListener.current = targets.firstOrNull()
            // With the listener disabled only the palette's selection and the listener follow; the
            // inspector keeps its selection.
            if (treeListener.enabled) {
                pack.selectionForInspector.setSelections(targets)
                pack.updateInspector()
            }
        }
        // Only a root that is an ICTreeAccessible is listed; otherwise the list is empty.
        treeListener.accessibleNodes = listOfNotNull(pack.outlinerRoot as? ICTreeAccessible)
    }

    /** [install] for a rebuild asked by a mouse gesture on the tree. */
    fun install(
        palette: InternalCtrl_OutlinerPalette,
        tree: CTree<InternalCtrl_OutlinerPalette.TreeItem>,
        @Suppress("UNUSED_PARAMETER") event: WidgetMouseEvent,
        treeListener: TreeSelector,
        pack: CECompletePack,
    ) = install(palette, tree, treeListener, pack)

    /**
     * Builds the node of [target] and, for an [ICTreeAccessible] whose access lists children, the
     * nodes of its children (a [Pair] is a labelled child). An object already on the path is not
     * entered again.
     */
    fun buildTree(target: Any?, listener: TreeSelector): TreeNode<InternalCtrl_OutlinerPalette.TreeItem>? {
        if (target == null) return null
        // The path map compares by identity, so equal but distinct objects are each entered.
        return build(target, listener, IdentityHashMap(), 0)
    }

    private fun build(
        obj: Any,
        listener: TreeSelector,
        path: IdentityHashMap<Any, Boolean>,
        depth: Int,
    ): TreeNode<InternalCtrl_OutlinerPalette.TreeItem> {
        val item = InternalCtrl_OutlinerPalette.createItem(obj, listener)
        val node = TreeNode(item)
        val value = item.item ?: return node
        // At MAX_DEPTH or on a cycle the node is still added, only without children; at depth 12 a
        // node is always a leaf.
        if (depth >= MAX_DEPTH || path.containsKey(value)) return node
        val access = (value as? ICTreeAccessible)?.treeAccess as? ListTreeAccess ?: return node
        // Marks only the current path and is removed in finally, so an object reached through two
        // branches appears under both.
        path[value] = true
        try {
            for (child in access.getChildren(listener)) {
                if (child != null) node.addChild(build(child, listener, path, depth + 1))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            path.remove(value)
        }
        return node
    }

    /**
     * Selects, expands to and scrolls to every node of the palette's tree whose target [predicate]
     * accepts; returns those nodes.
     */
    fun findMatching(
        palette: InternalCtrl_OutlinerPalette,
        @Suppress("UNUSED_PARAMETER") pack: CECompletePack,
        predicate: (Any?) -> Boolean,
    ): List<TreeNode<InternalCtrl_OutlinerPalette.TreeItem>> {
        val tree = palette.tree
        // Only nodes already built are searched.
        val matched = tree.root.getAllTreeItems().filter { predicate(it.value?.resolveTarget()) }
        if (matched.isNotEmpty()) {
            tree.clearSelection()
            for (node in matched) {
                // Only the direct parent of each match is expanded.
                node.parent?.let { tree.setExpanded(it, true) }
                tree.addSelected(node)
            }
            // Scrolls to the first match only.
            tree.scrollTo(matched[0])
        }
        return matched
    }
}
