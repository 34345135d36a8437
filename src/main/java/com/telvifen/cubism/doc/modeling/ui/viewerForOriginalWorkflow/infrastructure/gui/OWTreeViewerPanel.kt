/*
 * Swing tree panel whose `rebuildTree` calls `rootSupplier` and converts the result recursively
 * into `TreeItem`s holding `OWTreeNode`s. Children come from a `ListTreeAccess`, and a child that
 * is already a `TreeItem` is inserted unchanged with its own children. The expanded state is
 * captured before the root is replaced and restored afterwards. A popup trigger over a row selects
 * that row and shows the target's context menu, but only if the target added any items.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.infrastructure.gui

import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.ui.tree.CTree
import com.telvifen.ui.tree.TreeItem
import com.telvifen.ui.tree.event.SelectedItems
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.tree.DefaultTreeModel

/**
 * [rootSupplier] の返すものを根にしたツリー。子は [ListTreeAccess] の子から作り、
 * すでに [TreeItem] である子はそのまま付ける。右クリックで対象のメニューを出す。
 */
class OWTreeViewerPanel(private val rootSupplier: () -> ICTreeAccessible) : CSimplePane() {
    private val tree = CTree<OWTreeNode>()

    /**
     * The setter forwards to the tree, so assigning a new callback replaces the old one, and
     * assigning null removes it.
     */
    var onTreeItemSelectedCallback: ((SelectedItems<OWTreeNode>) -> Unit)? = null
        set(v) {
            field = v
            tree.onTreeItemSelected = v
        }

    /**
     * Delegates to the tree's own property, so reads and writes go straight to `tree`.
     */
    var selectionMode: CTree.SelectionMode by tree::selectionMode

    val selectedItem: List<TreeItem<OWTreeNode>> get() = tree.selected

    /** 展開しているノードのパス ("//" 区切りの表示名) */
    val pathsToExpanded: List<String> get() = tree.expandState?.expandedKeys.orEmpty()

    init {
        setCenter(tree)
        tree.rootVisible = true
        // Both press and release are handled because AWT reports `isPopupTrigger` on different
        // events depending on the platform.
        tree.jTree.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) = showMenu(e)
            override fun mouseReleased(e: MouseEvent) = showMenu(e)
        })
    }

    /** 根から作り直す (展開状態は残す) */
    fun rebuildTree() {
        // The state is taken from the old root before it is replaced. Restoring it re-expands
        // nodes whose display-name paths still match.
        val state = tree.expandState
        tree.root = createItem(rootSupplier())
        state?.restore()
    }

    /** 表示名を描き直す */
    fun updateTreeNodeTitles() {
        // `nodeChanged` on every item redraws the labels, re-reading each `OWTreeNode.toString`,
        // without rebuilding the items.
        val model = tree.jTree.model as DefaultTreeModel
        tree.root.getAllTreeItems().forEach { model.nodeChanged(it.node) }
    }

    fun selectTreeItemWithoutEvent(item: TreeItem<OWTreeNode>) {
        // The previous flag is restored in `finally`, so an outer suppression or an exception does
        // not leave events off or on by mistake.
        val old = tree.suppressSelectionEvent
        tree.suppressSelectionEvent = true
        try {
            tree.clearAndAddSelected(item)
        } finally {
            tree.suppressSelectionEvent = old
        }
    }

    fun expand(item: TreeItem<OWTreeNode>) = tree.setExpanded(item, true)

    @Suppress("UNCHECKED_CAST")
    private fun createItem(target: Any?): TreeItem<OWTreeNode> {
        // An existing `TreeItem` is returned as it is: it is neither wrapped nor recursed into.
        if (target is TreeItem<*>) return target as TreeItem<OWTreeNode>
        val item = TreeItem<OWTreeNode>()
        item.value = OWTreeNode(target)
        val access = (target as? ICTreeAccessible)?.treeAccess
        // The icon is null when the target has no tree access.
        item.icon = access?.getIcon(TreeSelector.empty)
        (access as? ListTreeAccess)?.getChildren(TreeSelector.empty)?.forEach { item.addChild(createItem(it)) }
        return item
    }

    private fun showMenu(e: MouseEvent) {
        // Events that are not popup triggers are ignored, so ordinary clicks only select.
        if (!e.isPopupTrigger) return
        val path = tree.jTree.getPathForLocation(e.x, e.y) ?: return
        // The clicked row becomes the selection before the menu is built.
        tree.jTree.selectionPath = path
        val node = path.lastPathComponent as? javax.swing.tree.DefaultMutableTreeNode ?: return
        // This returns quietly unless the row holds a `TreeItem` whose `OWTreeNode` target is
        // `ICTreeAccessible`.
        val target = ((node.userObject as? TreeItem<*>)?.value as? OWTreeNode)?.target() as? ICTreeAccessible ?: return
        val menu = ContextMenu()
        // The menu appears only when `canShowMenu` returns true and at least one item was added.
        if (target.treeAccess.canShowMenu(menu, TreeSelector.empty) && menu.getMenuItems().isNotEmpty()) {
            menu.popupMenu().show(tree.jTree, e.x, e.y)
        }
    }
}
