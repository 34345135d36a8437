package com.telvifen.cubism.doc.animation.movie.res

import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.serialize.SerializableClass

/**
 * An entry of the resource tree of an animation: a resource ([CResourceData]) or a folder of
 * entries ([CResourceGroup]).
 */
@SerializableClass
abstract class ACResourceEntry : ICTreeAccessible {

    /** The manager of the animation the entry belongs to. */
    lateinit var resourceManager: CResourceManager
        protected set

    /** The group holding the entry; null for the root group and for an entry not added yet. */
    var parentGroup: CResourceGroup? = null
        /**
         * CResourceGroup.add and remove set this alongside the group's list, so after them it
         * names the group whose list holds the entry.
         */
        internal set

    abstract var name: String

    /**
     * Leaves resourceManager unset; reading it before it is set throws
     * UninitializedPropertyAccessException.
     */
    constructor()

    constructor(resourceManager: CResourceManager) {
        this.resourceManager = resourceManager
    }
}
