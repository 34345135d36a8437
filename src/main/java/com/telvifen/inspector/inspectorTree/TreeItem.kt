/*
 * Wraps a tree value with an optional display name. target resolves what the inspector should
 * show, and toString picks the label.
 */
package com.telvifen.inspector.inspectorTree

class TreeItem
constructor(val item: Any? = null, private val name: String? = null) {
    // List nodes resolve to their inspect target, falling back to their name
    val target: Any?
        get() {
            if (item is List_TreeAccessible) {
                val li = item.inspectTarget ?: item.name
                if (li != null) return li
            }
            return item
        }
    
    override fun toString(): String {
        // The label comes from the explicit name first, then the node's own text with the empty
        // selector, then the item's toString, and "null" when there is no item.
        return when {
            name != null -> name
            item is ICTreeAccessible -> item.treeAccess.getText()
            else -> item?.toString() ?: "null"
        }
    }
}
