package com.telvifen.cubism.doc.animation.movie.res

import com.telvifen.cubism.doc.animation.movie.track.resource.ICResourceRef
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.serialize.SerializableClass

/**
 * A folder of the resource tree of an animation, holding resources and further groups in the
 * order the user arranged them.
 */
@SerializableClass
class CResourceGroup : ACResourceEntry {

    override var name: String = ""

    private val entries: ArrayList<ACResourceEntry> = ArrayList()

    @Deprecated("for serialize")
    constructor()

    constructor(resourceManager: CResourceManager, name: String) : super(resourceManager) {
        this.name = name
    }

    /** The entries directly in this group. */
    val children: List<ACResourceEntry>
        get() = entries

    /** Every resource in this group and its subgroups, depth first. */
    val allResourceData: List<CResourceData>
        get() = entries.flatMap { if (it is CResourceGroup) it.allResourceData else listOfNotNull(it as? CResourceData) }

    /** Adds [entry] at [index] (at the end when [index] is negative or past the end). */
    fun add(entry: ACResourceEntry, index: Int = -1) {
        // Detached from its old group first, so an entry is never in two lists. A move within this
        // group also removes it first, so [index] counts positions after that removal.
        entry.parentGroup?.remove(entry)
        if (index < 0 || index > entries.size) entries.add(entry) else entries.add(index, entry)
        // Set last, after the entry is in this group's list.
        entry.parentGroup = this
    }

    /** Adds [resource] to this group in a new [CResourceData]; returns the entry. */
    fun add(resource: ICResourceRef<*>): CResourceData {
        val data = CResourceData(resourceManager, resource)
        add(data)
        return data
    }

    /**
     * Returns false and leaves parentGroup alone when the entry is not directly in this group.
     */
    fun remove(entry: ACResourceEntry): Boolean {
        if (!entries.remove(entry)) return false
        entry.parentGroup = null
        return true
    }

    override val treeAccess: TreeAccess
        get() = object : ListTreeAccess(this, name) {
            // Returns the group's own list rather than a copy, so the tree sees later adds and
            // removes.
            override fun getChildren(selector: TreeSelector): List<*> = entries
        }

    override fun toString(): String = "CResourceGroup($name)"
}
