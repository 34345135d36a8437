/*
 * Builds the project palette's tree from the current project's file contents, wrapping modeling
 * documents and animation files in project-tree nodes and expanding each node through the children
 * its ListTreeAccess gives. A TreeSelector mirrors the tree's selection and routes its update
 * calls back to this class's update, which rebuilds the whole tree while keeping open nodes open.
 * Mouse handling opens an item on a left double click and, on the platform's popup trigger,
 * selects the row under the pointer and shows that node's context menu.
 */
package com.telvifen.cubism.view.palette.project

import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.palette.project.projectTree.PJWrapper_CAnimationFileContent
import com.telvifen.cubism.view.palette.project.projectTree.PJWrapper_CModelingDocument
import com.telvifen.inspector.BooleanDef
import com.telvifen.inspector.IntDef
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.TreeItem
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.CWidget
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.ui.tree.CTree
import com.telvifen.util.UiThreads
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.IdentityHashMap
import javax.swing.SwingUtilities
import com.telvifen.ui.tree.TreeItem as UiTreeItem

/**
 * プロジェクトパレットの中身: the tree of the open files (modeling documents, animation files) with
 * what is in them. A double click opens a model or a scene; the context menu of a node offers its
 * commands.
 */
class InternalCtrl_ProjectPalette(
    val completePack: CECompletePack,
    @Suppress("unused") private val viewCtrl: CEPaletteCtrl_Project.ViewCtrlProject,
) {
    val tree = CTree<TreeItem>()

    /** The widget of the palette (the tree). */
    val panel: CWidget
        get() = tree

    /** The design of the tree (shown in the settings). */
    inner class ProjectTreeSetting : ICTreeAccessible {
        override val treeAccess = TreeAccess(this, "Project tree")

        /**
         * Reads and writes the JTree directly, so the settings always show the live row height.
         */
        @IntDef(order = 100)
        var rowHeight: Int
            get() = tree.jTree.rowHeight
            set(v) {
                tree.jTree.rowHeight = v
            }

        /** Whether the top nodes have open/close handles. */
        @BooleanDef(order = 200)
        var rootHandleVisible: Boolean
            get() = tree.rootHandleVisible
            set(v) {
                tree.rootHandleVisible = v
            }
    }

    private val setting = ProjectTreeSetting()

    /**
     * Any update requested through the selector rebuilds this palette's tree.
     */
    private val selector = object : TreeSelector() {
        override fun update() {
            this@InternalCtrl_ProjectPalette.update()
        }
    }

    init {
        selector.enabled = true
        selector.setCompletePack(completePack)
        tree.rootVisible = false
        tree.rootHandleVisible = true
        setting.rowHeight = 20
        // The settings object is registered only after the row height is set to 20, so the
        // settings start from that value.
        AppSetting.gui.project = setting
        // mapNotNull drops rows whose value or item is null; the first selected item becomes
        // current, and only the accessible ones become the selector's accessible nodes.
        tree.setOnTreeItemSelected { sel ->
            val items = sel.getSelectedItems().mapNotNull { it.value?.item }
            selector.items = items
            selector.current = items.firstOrNull()
            selector.accessibleNodes = items.filterIsInstance<ICTreeAccessible>()
        }
        tree.jTree.addMouseListener(object : MouseAdapter() {
            // Both press and release are checked because Swing reports the popup trigger on press
            // on some platforms and on release on others.
            override fun mousePressed(e: MouseEvent) = popup(e)
            override fun mouseReleased(e: MouseEvent) = popup(e)
            override fun mouseClicked(e: MouseEvent) {
                if (e.clickCount == 2 && SwingUtilities.isLeftMouseButton(e)) open(itemAt(e))
            }
        })
        update()
    }

    /**
     * Null when no row lies under the pointer.
     */
    private fun itemAt(e: MouseEvent): Any? =
        (tree.jTree.getPathForLocation(e.x, e.y)?.lastPathComponent as? javax.swing.tree.TreeNode)
            ?.let { UiTreeItem.fromNode<TreeItem>(it).value?.item }

    private fun popup(e: MouseEvent) {
        if (!e.isPopupTrigger) return
        val path = tree.jTree.getPathForLocation(e.x, e.y) ?: return
        // A right click on an unselected row replaces the selection with it; on a selected row the
        // multi-selection is kept.
        if (!tree.jTree.isPathSelected(path)) tree.jTree.selectionPath = path
        val access = (itemAt(e) as? ICTreeAccessible)?.treeAccess ?: return
        val menu = ContextMenu()
        // The menu is shown only when the node accepts and at least one item was added, so an
        // empty popup never appears.
        if (access.canShowMenu(menu, selector) && menu.getMenuItems().isNotEmpty()) {
            menu.popupMenu().show(tree.jTree, e.x, e.y)
        }
    }

    /** Opens a model document (its view becomes the current one) or a scene. */
    private fun open(item: Any?) {
        // Items of any other type are ignored.
        when (item) {
            is PJWrapper_CModelingDocument -> item.activate()
            is CSceneDocument -> item.openScene()
        }
    }

    /** The node of a file content of the project. */
    private fun wrap(content: Any): Any = when (content) {
        is CModelingDocument -> PJWrapper_CModelingDocument(completePack, content)
        is CAnimationFileContent -> PJWrapper_CAnimationFileContent(completePack, content)
        else -> content
    }

    /** Builds the tree again from the open files; the open nodes stay open. */
    fun update() {
        // A null state means there was no earlier tree to restore; then the rows with a path count
        // of 2 (hidden root plus a file node) are expanded, deferred until the new rows exist.
        val state = tree.getExpandState()
        val root = UiTreeItem(TreeItem(null, "Project"))
        // Each top-level file starts with an empty path map at depth 0.
        for (content in completePack.currentProject.children) root.addChild(build(wrap(content), IdentityHashMap(), 0))
        tree.setRoot(root)
        state?.restore()
        if (state == null) UiThreads.invokeLater { for (i in 0 until tree.jTree.rowCount) if (tree.jTree.getPathForRow(i)?.pathCount == 2) tree.jTree.expandRow(i) }
    }

    private fun build(obj: Any, path: IdentityHashMap<Any, Boolean>, depth: Int): UiTreeItem<TreeItem> {
        val node = UiTreeItem(TreeItem(obj))
        val access: TreeAccess? = (obj as? ICTreeAccessible)?.treeAccess
        if (access != null) {
            node.icon = access.getIcon(selector)
            node.value = TreeItem(obj, access.getText(selector))
        }
        // Recursion stops for nodes without a list access, at depth 8, or when obj is already an
        // ancestor by identity, which breaks cycles.
        if (access !is ListTreeAccess || depth >= MAX_DEPTH || path.containsKey(obj)) return node
        path[obj] = true
        try {
            // Null children are skipped; a failing getChildren keeps the children added so far,
            // and finally removes obj so it may appear again on another branch.
            for (child in access.getChildren(selector)) if (child != null) node.addChild(build(child, path, depth + 1))
        } catch (e: RuntimeException) {
            e.printStackTrace()
        } finally {
            path.remove(obj)
        }
        return node
    }

    companion object {
        private const val MAX_DEPTH = 8
    }
}
