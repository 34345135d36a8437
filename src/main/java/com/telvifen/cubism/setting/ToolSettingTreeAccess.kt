/*
 * Inspector tree list node for the tool setting, listing its brush selection, controller and
 * motion path settings as children.
 */
package com.telvifen.cubism.setting

import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector

class ToolSettingTreeAccess internal constructor(private val toolSetting: AppSetting.ToolSetting, accessorName: String) : ListTreeAccess(toolSetting, accessorName) {

    override fun getChildren(selector: TreeSelector): List<*> {
        // listOfNotNull leaves out any of the three that is null; the rest keep this order.
        return listOfNotNull(
            toolSetting.brushSelectionSetting,
            toolSetting.controllerSetting,
            toolSetting.motionPathSetting
        )
    }
}
