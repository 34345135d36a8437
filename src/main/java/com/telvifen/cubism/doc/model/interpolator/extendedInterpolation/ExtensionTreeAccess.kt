/*
 * Adapts a CExtendedInterpolationExtension for the inspector tree. The node shows a fixed label,
 * and its children are the two keyform lists, each wrapped as a named List_TreeAccessible, plus
 * the grid source and the morph target set.
 */
package com.telvifen.cubism.doc.model.interpolator.extendedInterpolation

import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.List_TreeAccessible
import com.telvifen.inspector.inspectorTree.TreeSelector

/*
インスペクタツリーに表示するための実装です。
 */
internal class ExtensionTreeAccess(private val extension: CExtendedInterpolationExtension) :
    ListTreeAccess(extension) {
    override fun getText(sel: TreeSelector): String {
        return "InterpolationExtension"
    }

    override fun getChildren(sel: TreeSelector): List<Any> {
        // listOfNotNull drops the grid source or the morph target set when either is null, so the
        // node has two to four children.
        return listOfNotNull<Any>(
            List_TreeAccessible("normalExtendedKeyforms", extension.normalExtendedKeyforms),
            extension.extendedKeyformGridSource,
            List_TreeAccessible("morphTargetExtendedKeyforms", extension.morphTargetExtendedKeyforms),
            extension.extendedKeyformMorphTargetSet
        )
    }
}
