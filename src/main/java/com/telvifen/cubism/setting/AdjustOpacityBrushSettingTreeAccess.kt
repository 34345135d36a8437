/*
 * Inspector tree list node for the BrushSetting_AdjustOpacity setting; it reports no child
 * entries.
 */
package com.telvifen.cubism.setting

import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector

class AdjustOpacityBrushSettingTreeAccess internal constructor(opacity: AppSetting.ArtPathSetting.BrushSetting_AdjustOpacity, accessorName: String) : ListTreeAccess(opacity, accessorName) {

    override fun getChildren(selector: TreeSelector): List<*> {
        // listOfNotNull drops the null, so this always returns an empty list.
        return listOfNotNull(null)
    }
}
