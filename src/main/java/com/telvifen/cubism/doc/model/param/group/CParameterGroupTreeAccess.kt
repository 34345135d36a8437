/*
 * Shows one parameter group as a tree node, reading its current name and live children list on
 * every call.
 */
package com.telvifen.cubism.doc.model.param.group

import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector

/**
 * [CParameterGroup]のツリーアクセサ。
 */
class CParameterGroupTreeAccess(private val group: CParameterGroup) :
    ListTreeAccess(group) {

    override fun getText(selector: TreeSelector): String {
        return group.name
    }

    override fun getChildren(selector: TreeSelector): List<Any> {
        return group.children
    }

}
