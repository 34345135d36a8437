/*
 * Tree access over the inspector setting that reports no children for any selector.
 */
package com.telvifen.cubism.setting

import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector

class InspectorSettingTreeAccess internal constructor(setting: AppSetting.InspectorSetting, accessorName: String) : ListTreeAccess(setting, accessorName) {

    /**
     * listOfNotNull drops its lone null, so the result is an empty list.
     */
    override fun getChildren(selector: TreeSelector): List<*> {
        return listOfNotNull(null)
    }
}
