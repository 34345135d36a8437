/*
 * Presents one CAnimation as an inspector tree node, labelled by its string form plus a type tag.
 */
package com.telvifen.cubism.doc.animation

import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector

class CAnimationTree(private val animation: CAnimation) : ListTreeAccess(animation) {

    override fun getText(selector: TreeSelector): String {
        return animation.toString() + " < CAnimation >"
    }

    override fun getChildren(selector: TreeSelector): List<*> {
        // Children come in a fixed order: resource manager, blending settings, then each scene in
        // list order.
        val list = ArrayList<Any?>()
        list.add(animation.resourceManager)
        list.add(animation.sceneBlendingSettings)
        list.addAll(animation.scenes)
        return list
    }
}
