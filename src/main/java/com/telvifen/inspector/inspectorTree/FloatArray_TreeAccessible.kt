/*
 * Shows a float array as a folder node. Its children come from TreeFormatter.formatFloats over the
 * array and count, rebuilt on every getChildren call.
 */
package com.telvifen.inspector.inspectorTree

class FloatArray_TreeAccessible(val list: FloatArray?, count: Int, name: String) : ICTreeAccessible {
    
    override val treeAccess: ListTreeAccess = object : ListTreeAccess(this, name) {
        override fun getChildren(selector: TreeSelector): List<*> {
            return TreeFormatter.formatFloats(list, count)
        }
    }
    
}
