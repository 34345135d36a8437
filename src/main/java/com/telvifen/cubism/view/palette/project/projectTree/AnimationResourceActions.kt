/*
 * Gives the project tree's animation resource commands a single entry point, forwarding each call
 * with its arguments unchanged to ProjectTreeActions.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.doc.animation.movie.res.CResourceData
import com.telvifen.cubism.doc.animation.movie.res.CResourceGroup
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.inspectorTree.TreeSelector

/**
 * アニメーションのリソースの操作 of the project tree (the menu commands of its resource entries).
 */
object AnimationResourceActions {
    /**
     * Returns the object itself, for callers that reach it through an instance accessor.
     */
    val instance get() = this

    fun addGroup(group: CResourceGroup, content: CAnimationFileContent, selector: TreeSelector) =
        ProjectTreeActions.addGroup(group, content, selector)

    fun renameResource(resource: PJWrapper_AnimationResource, content: CAnimationFileContent, selector: TreeSelector) =
        ProjectTreeActions.renameResource(resource, content, selector)

    /**
     * Forwards the pack, content and resource data as given.
     */
    fun addResourceToTimeline(pack: CECompletePack, content: CAnimationFileContent, data: CResourceData) =
        ProjectTreeActions.addResourceToTimeline(pack, content, data)

    fun removeResourceFromTimeline(pack: CECompletePack, content: CAnimationFileContent, data: CResourceData) =
        ProjectTreeActions.removeResourceFromTimeline(pack, content, data)
}
