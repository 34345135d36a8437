/*
 * Wraps a layer of a layered image as a project tree leaf that shows only the layer's name, read
 * on each call, with no menu or children of its own.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import com.telvifen.cubism.doc.resources.CLayer
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector

/**
 * プロジェクトツリーのレイヤーのノード (of a layered image).
 */
class PJWrapper_CLayer(
    @HideInInspector val ctrl: CECompletePack,
    @HideInInspector val entry: CLayer,
) : ICTreeAccessible {
    override val treeAccess = object : TreeAccess(this) {
        override fun getText(selector: TreeSelector): String = entry.name
    }

    override fun toString(): String = entry.name
}
