/*
 * Exposes the adjust-width brush setting as a list-tree node that always reports no children.
 */
package com.telvifen.cubism.setting

import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector

class AdjustWidthBrushSettingTreeAccess internal constructor(width: AppSetting.ArtPathSetting.BrushSetting_AdjustWidth, accessorName: String) : ListTreeAccess(width, accessorName) {

    override fun getChildren(selector: TreeSelector): List<*> {
        // listOfNotNull(null) evaluates to an empty list.
        return listOfNotNull(null)
    }
}
