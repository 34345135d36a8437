/*
 * Wraps one resource reference as a leaf of the resource tree, taking its name and tree access
 * straight from that reference.
 */
package com.telvifen.cubism.doc.animation.movie.res

import com.telvifen.cubism.doc.animation.movie.track.resource.ICResourceRef
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.serialize.SerializableClass

/**
 * A resource in the resource tree of an animation: the entry that holds one linked resource.
 */
@SerializableClass
class CResourceData : ACResourceEntry {

    /**
     * Unassigned after the no-argument constructor, so any read before assignment throws.
     */
    lateinit var resourceRef: ICResourceRef<*>
        private set

    @Deprecated("for serialize")
    constructor()

    constructor(resourceManager: CResourceManager, resourceRef: ICResourceRef<*>) : super(resourceManager) {
        this.resourceRef = resourceRef
    }

    /**
     * No name of its own: reads and renames go to the referenced resource.
     */
    override var name: String
        get() = resourceRef.name
        set(value) {
            resourceRef.name = value
        }

    override val treeAccess: TreeAccess
        get() = resourceRef.treeAccess

    override fun toString(): String = "CResourceData($resourceRef)"
}
