/*
 * Inspector tree list node for the mesh editor eraser setting; it reports no children.
 */
package com.telvifen.cubism.setting

import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector

class MeshEditorEraserSettingTreeAccess internal constructor(setting: AppSetting.MeshEditorEraserSetting, accessorName: String) : ListTreeAccess(
    setting,
    accessorName
) {

    /**
     * listOfNotNull(null) evaluates to an empty list, so this node is a leaf.
     */
    override fun getChildren(selector: TreeSelector): List<*> {
        return listOfNotNull(null)
    }
}
