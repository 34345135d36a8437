/*
 * Inspector tree list node for the modeling setting, listing its disableColor and
 * disablePointColor values under text labels.
 */
package com.telvifen.cubism.setting

import app.text.Messages
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector

class ModelingSettingTreeAccess internal constructor(modeling: AppSetting.Modeling, accessorName: String) : ListTreeAccess(modeling, accessorName) {

    override fun getChildren(selector: TreeSelector): List<*> {
        // Each child is a Pair of a Messages.identity label and an AppSetting.Modeling value.
        // Neither Pair is null, so both always appear, in this order.
        return listOfNotNull(
            Pair(Messages.instance.identity("無効のGUIの色"), AppSetting.Modeling.disableColor),
            Pair(Messages.instance.identity("無効のGUIのポイント色"), AppSetting.Modeling.disablePointColor)
        )
    }
}
