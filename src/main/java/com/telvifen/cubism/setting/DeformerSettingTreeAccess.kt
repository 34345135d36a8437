/*
 * Inspector tree list node for the deformer settings, with fixed text and the rotation and warp
 * deformer settings as its children.
 */
package com.telvifen.cubism.setting

import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector

/**
 * Unlike most nodes here, no accessor name is passed to the base class.
 */
class DeformerSettingTreeAccess internal constructor(deformer: AppSetting.Deformer) : ListTreeAccess(deformer) {
    override fun getText(selector: TreeSelector): String = "##"

    override fun getChildren(selector: TreeSelector): List<Any> {
        // Both entries are fixed AppSetting.Deformer members, returned rotation first, with the
        // type List<Any>.
        return listOfNotNull(
            AppSetting.Deformer.rotationDeformer,
            AppSetting.Deformer.warpDeformer
        )
    }
}
