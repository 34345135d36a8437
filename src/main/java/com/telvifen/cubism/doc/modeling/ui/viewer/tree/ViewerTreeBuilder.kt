/*
 * Builds the viewer's TreeItem hierarchy from an object graph and attaches mouse and selection
 * handlers to the tree. buildItem wraps each target with ViewerTreePanel.createNodeValue and takes
 * its icon from its treeAccess. For a ListTreeAccess it recurses into each non-null child. A
 * shared stack holds the current path from the root, and the selector's pathStack points at it.
 * bindTreeListeners sends double-clicks to onNodeChanged and selection changes to the inspector
 * panel. Popup releases go to showContextMenu, where the item's treeAccess fills a ContextMenu.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.tree

import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.TreeNodeValue
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.palette.icons.PaletteIcons
import com.telvifen.ui.event.WidgetMouseEvent
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.ui.tree.CTree
import com.telvifen.ui.tree.TreeItem
import com.telvifen.util.UiThreads
import com.telvifen.util.log.AppLogger
import java.util.Stack

object ViewerTreeBuilder {
    fun buildItem(
        target: Any,
        selector: TreeSelector,
        stack: Stack<Any> = Stack()
    ): TreeItem<TreeNodeValue>? {
        // The selector gets the same stack object on every call, so createNodeValue and
        // getChildren see the current path.
        selector.pathStack = stack
        return try {
            val value = ViewerTreePanel.createNodeValue(target, selector)
            TreeItem(value).also { rootItem ->
                when (val item = value.item) {
                    is ICTreeAccessible -> {
                        val treeAccess = item.treeAccess
                        rootItem.icon = treeAccess.getIcon(selector)
                        when (treeAccess) {
                            is ListTreeAccess -> {
                                val iterator = treeAccess.getChildren(selector).iterator()
                                while (iterator.hasNext()) {
                                    val child = iterator.next()
                                    // Null children are skipped without any log entry.
                                    if (child != null) {
                                        // A child already on the current path means a cycle; it is logged and skipped here.
                                        if (stack.any { it === child }) {
                                            AppLogger.error("tree is looping : " + child.javaClass.simpleName + "  " + child + " / parent : " + target.javaClass.simpleName + "  " + target)
                                            continue
                                        }
                                        // Only children are pushed, never the top-level target.
                                        // For a cycle A→B→A, the tree shows A, B, A, and the cycle
                                        // is cut when B comes up again.
                                        stack.push(child)
                                        // A cycle is logged and skipped above, so a looping
                                        // graph is not descended into again.
                                        val childItem = buildItem(child, selector, stack)
                                        // Popping after the recursive call leaves only ancestors
                                        // on the stack; otherwise a later sibling already built
                                        // would be taken for a cycle.
                                        stack.pop()
                                        // A child whose build threw comes back null and is left
                                        // out, while its siblings are still added.
                                        if (childItem != null) {
                                            rootItem.addChild(childItem)
                                        }
                                    }
                                }
                            }
                            is TreeAccess -> Unit
                        }
                    }
                    else -> if (value.item == null) {
                        // Only a null item gets the null icon; a non-null item that is not
                        // ICTreeAccessible gets no icon.
                        rootItem.icon = PaletteIcons.nullIcon()
                    }
                }
            }
        } catch (t: Throwable) {
            // Any Throwable, including those from deeper recursion, is printed and turned into
            // null, so the failing subtree disappears from its parent.
            t.printStackTrace()
            null
        }
    }

    fun bindTreeListeners(
        panel: ViewerTreePanel,
        tree: CTree<TreeNodeValue>,
        selector: TreeSelector,
        pack: CECompletePack
    ) {
        // A double-click makes the item under the pointer the only selection, then passes it to
        // onNodeChanged.
        tree.onMouseClicked = { event ->
            // double click
            if (event.clickCount == 2) {
                val treeItemAt = tree.getItemAtOnScreen(event.screenPoint)
                if (treeItemAt != null) {
                    tree.clearSelection()
                    tree.addSelected(treeItemAt)
                }
                if (treeItemAt != null) {
                    val nodeValue = treeItemAt.value
                    if (nodeValue != null) {
                        val originalItem = nodeValue.item
                        if (originalItem is ICTreeAccessible) {
                            originalItem.treeAccess.onNodeChanged(tree, treeItemAt, selector)
                        }
                    }
                }
            }
        }
        // The targets of the selected items are collected, skipping items with a null value, and
        // sent to the inspector in one call.
        tree.onTreeItemSelected = { gestures ->
            AppLogger.info("drop")
            val selectedItems = gestures.selectedItems
            val targetsLike = selectedItems.mapNotNull { treeItem ->
                val nodeValue = treeItem.value
                if (nodeValue != null) {
                    nodeValue.target
                } else null
            }
            panel.host().viewerHost.inspectorPanel.inspectValues(targetsLike) { inspectorValue ->
                AppLogger.info("updated : $inspectorValue")
            }
        }
        // On a popup trigger the item under the pointer is selected first; the menu itself is
        // queued to show later on the UI thread.
        tree.onMouseReleased = { press ->
            if (press.isPopupTrigger) {
                val treeItemAt = tree.getItemAtOnScreen(press.screenPoint)
                if (treeItemAt != null) {
                    tree.clearSelection()
                    tree.addSelected(treeItemAt)
                }
                UiThreads.invokeLater {
                    showContextMenu(panel, tree, press, selector, pack)
                }
            }
        }
    }

    fun showContextMenu(
        panel: ViewerTreePanel,
        tree: CTree<TreeNodeValue>,
        popupMouse: WidgetMouseEvent,
        selector: TreeSelector,
        pack: CECompletePack
    ) {
        // The item is found again from the event's screen point, so a click on empty space shows
        // no menu.
        val treeItemAt = tree.getItemAtOnScreen(popupMouse.screenPoint)
        if (treeItemAt != null) {
            val nodeValue = treeItemAt.value
            if (nodeValue != null) {
                val originalItem = nodeValue.item
                if (originalItem is ICTreeAccessible) {
                    val menu = ContextMenu()
                    // canShowMenu fills the menu, and the menu is shown right after whatever it
                    // returns.
                    originalItem.treeAccess.canShowMenu(menu, selector)
                    menu.showAtEventOffset(popupMouse.source, popupMouse.x, popupMouse.y)
                }
            }
        }
    }
}
