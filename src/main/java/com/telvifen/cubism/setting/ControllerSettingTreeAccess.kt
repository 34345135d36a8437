/*
 * Inspector tree list node for the controller setting; it reports no children.
 */
package com.telvifen.cubism.setting

import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector

class ControllerSettingTreeAccess internal constructor(setting: AppSetting.ControllerSetting, accessorName: String) : ListTreeAccess(setting, accessorName) {
    override fun getChildren(selector: TreeSelector): List<*> {
        // listOfNotNull(null) evaluates to an empty list, so this node is a leaf.
        return listOfNotNull(null)
    }
}
