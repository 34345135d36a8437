/*
 * Wraps an existing list as a named folder node in the inspector tree. The tree access reads name,
 * icon and list from the outer object on each call, so changes to the mutable name and icon show
 * up in later getText and getIcon results.
 */
package com.telvifen.inspector.inspectorTree

import com.telvifen.inspector.HideInInspector
import com.telvifen.type.CIcon

class List_TreeAccessible
constructor(
    @property:HideInInspector var name: String,
    @property:HideInInspector var icon: CIcon? = null,
    @property:HideInInspector val list: List<*>,
    @property:HideInInspector val inspectTarget: Any? = null
) : ICTreeAccessible {
    // Leaves the icon null, so the node shows the folder icon.
    constructor(name: String, list: List<*>, inspectTarget: Any? = null) : this(name, null, list, inspectTarget)
    
    
    override val treeAccess: ListTreeAccess = object : ListTreeAccess(this) {
        // A null icon falls back to the folder icon from ListTreeAccess.
        override fun getIcon(selector: TreeSelector) = this@List_TreeAccessible.icon ?: super.getIcon(selector)
        override fun getText(selector: TreeSelector) = this@List_TreeAccessible.name
        override fun getChildren(selector: TreeSelector): List<*> = this@List_TreeAccessible.list
    }
}
