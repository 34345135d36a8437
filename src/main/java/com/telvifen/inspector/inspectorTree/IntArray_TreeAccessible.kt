/*
 * Shows an int array as a folder node. Its children come from TreeFormatter.formatInts over the
 * array and count, rebuilt on every getChildren call.
 */
package com.telvifen.inspector.inspectorTree

class IntArray_TreeAccessible(val list: IntArray?, count: Int, name: String) : ICTreeAccessible {
    
    override val treeAccess: ListTreeAccess = object : ListTreeAccess(this, name) {
        override fun getChildren(selector: TreeSelector): List<*> {
            return TreeFormatter.formatInts(list, count)
        }
    }
    
}
