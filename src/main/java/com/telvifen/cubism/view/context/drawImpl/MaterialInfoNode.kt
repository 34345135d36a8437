/*
 * Exposes a renderer's two materials to the inspector tree by rooting a list node at the renderer
 * and reporting one labelled pair for each material.
 */
package com.telvifen.cubism.view.context.drawImpl

import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector

/**
 * Inspector-tree entry that lists a renderer's material
 * and shared material as inspectable children.
 */
class MaterialInfoNode internal constructor(
    private val rendererOwner: SoloDisplayRenderer,
    label: String
) : ListTreeAccess(rendererOwner as ICTreeAccessible, label) {

    /**
     * The selector is not used. A new list is built on each call, so the children show the
     * renderer's materials as they are at that moment.
     */
    override fun getChildren(selector: TreeSelector): List<*> = listOf(
            Pair("Material", rendererOwner.material),
            Pair("Shared Material", rendererOwner.sharedMaterial)
        )
}
