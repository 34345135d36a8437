/*
 * Makes a leaf node with a fixed name and an optional icon. With no icon it uses TreeAccess's file
 * icon.
 */
package com.telvifen.inspector.inspectorTree

import com.telvifen.inspector.HideInInspector
import com.telvifen.type.CIcon

class Simple_TreeAccessible
constructor(@property:HideInInspector val name: String, @property:HideInInspector val icon: CIcon? = null) : ICTreeAccessible {
    // Extends TreeAccess rather than ListTreeAccess, so it has no getChildren and no children.
    override val treeAccess: TreeAccess = object : TreeAccess(this) {
        override fun getText(selector: TreeSelector): String = this@Simple_TreeAccessible.name
        override fun getIcon(selector: TreeSelector) = this@Simple_TreeAccessible.icon ?: super.getIcon(selector)
    }
}
