package com.telvifen.cubism.doc.animation.movie.res

import com.telvifen.cubism.doc.animation.movie.track.resource.ICResourceRef
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.serialize.SerializableClass
import com.telvifen.type.CResourceGuid
import java.io.File

/**
 * The resources of an animation (models, images, sounds ... the files its tracks link to), kept
 * as a tree of groups under [rootGroup] and shared by all its scenes.
 */
@SerializableClass
class CResourceManager : ICTreeAccessible {

    /**
     * The root is made with this manager and never replaced. Resource lookups walk the whole tree
     * on every call, and with duplicate guids the first one depth first wins.
     */
    val rootGroup: CResourceGroup = CResourceGroup(this, ROOT_NAME)

    /** Every resource entry of the tree. */
    val allResourceData: List<CResourceData>
        get() = rootGroup.allResourceData

    /** Every linked resource of the tree. */
    val allResourceRef: List<ICResourceRef<*>>
        get() = allResourceData.map { it.resourceRef }

    /** The entry of the resource [guid], or null when the animation has none. */
    fun getResource(guid: CResourceGuid?): CResourceData? =
        guid?.let { g -> allResourceData.firstOrNull { it.resourceRef.guid == g } }

    /** The resource that links [file], or null when none does. */
    fun getResourceFor(file: File?): ICResourceRef<*>? =
        file?.let { f -> allResourceRef.firstOrNull { it.isSameResource(f) } }

    /** Removes the entry of [resource] from the group holding it; false when it is not in the tree. */
    fun removeResource(resource: ICResourceRef<*>): Boolean {
        // Matches by identity, so an equal but distinct reference is not removed.
        val data = allResourceData.firstOrNull { it.resourceRef === resource } ?: return false
        // False also when the found entry has no parent group.
        return data.parentGroup?.remove(data) ?: false
    }

    /** One line per resource, for error messages. */
    val debugString: String
        get() = allResourceRef.joinToString(prefix = "[", postfix = "]") { "${it.guid}:${it.srcFile?.name}" }

    override val treeAccess: TreeAccess
        get() = object : ListTreeAccess(this, "Resources") {
            // Lists the root's children directly, so the root group itself is not a row of the
            // tree.
            override fun getChildren(selector: TreeSelector): List<*> = rootGroup.children
        }

    companion object {
        /**
         * The tree label in treeAccess repeats this text as a literal; change both together.
         */
        const val ROOT_NAME = "Resources"
    }
}
