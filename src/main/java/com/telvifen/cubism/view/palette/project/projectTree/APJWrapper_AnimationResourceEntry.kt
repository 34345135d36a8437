/*
 * Wraps one animation resource entry for the project tree, keeping its animation content, control
 * pack and parent group, and lets a node gather the resource entries selected with it.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.doc.animation.movie.res.ACResourceEntry
import com.telvifen.cubism.doc.animation.movie.res.CResourceGroup
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.TreeSelector

abstract class APJWrapper_AnimationResourceEntry(
    @HideInInspector val resourceEntry: ACResourceEntry,
    @HideInInspector val animFileContent: CAnimationFileContent,
    @HideInInspector val ctrl: CECompletePack,
    @HideInInspector val parentGroup: CResourceGroup
) : ICTreeAccessible {

    /**
     * Keeps only selected nodes of this wrapper type whose animation content equals this one's,
     * and returns their entries in selector order, so entries from other animation files are left
     * out.
     */
    fun getSelectedResourceEntries(selector: TreeSelector) = selector.accessibleNodes
        .filterIsInstance<APJWrapper_AnimationResourceEntry>()
        .filter { it.animFileContent == this.animFileContent }
        .map { it.resourceEntry }


}
