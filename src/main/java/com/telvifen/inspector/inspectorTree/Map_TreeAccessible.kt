/*
 * Shows a map as a named folder node whose children are its entries as key-value pairs. Name and
 * icon are read from the outer object on each call.
 */
package com.telvifen.inspector.inspectorTree

import com.telvifen.inspector.HideInInspector
import com.telvifen.type.CIcon

class Map_TreeAccessible
constructor(
    @property:HideInInspector var name: String,
    @property:HideInInspector var icon: CIcon? = null,
    @property:HideInInspector val map: Map<*, *>
) : ICTreeAccessible {
    
    constructor(name: String, map: Map<*, *>) : this(name, null, map)
    
    
    override val treeAccess: ListTreeAccess = object : ListTreeAccess(this) {
        // A null icon falls back to the folder icon from ListTreeAccess.
        override fun getIcon(selector: TreeSelector) = this@Map_TreeAccessible.icon ?: super.getIcon(selector)
        override fun getText(selector: TreeSelector) = this@Map_TreeAccessible.name
        override fun getChildren(selector: TreeSelector): List<*> {
            // Builds a fresh list on each call, in the map's iteration order. For example, {a=1,
            // b=2} gives [(a, 1), (b, 2)], and an empty map gives an empty list.
            val set = ArrayList<Pair<Any?, Any?>>(this@Map_TreeAccessible.map.size)
            for ((k, v) in this@Map_TreeAccessible.map) {
                set.add(Pair(k, v))
            }
            return set
        }
    }
}
