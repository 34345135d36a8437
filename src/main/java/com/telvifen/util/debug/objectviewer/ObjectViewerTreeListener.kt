/*
 * Makes each ObjectNode load its children just before the tree expands it, and does nothing on
 * collapse.
 */
package com.telvifen.util.debug.objectviewer

import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeWillExpandListener

import jp.lanlanex.util.TreeUtil

class ObjectViewerTreeListener : TreeWillExpandListener {
    override fun treeWillExpand(e: TreeExpansionEvent) {
        val p = e.getPath()
        val node = TreeUtil.getNode(p)
        if (node is ObjectNode) {
            (node as ObjectNode).load()
        }
    }

    override fun treeWillCollapse(e: TreeExpansionEvent) {
    }
}
