/*
 * Wraps a motion group and its editor as a folder node in the tree. The label is the group name,
 * or a fixed placeholder when the name is empty. `SettingWidgetResolver` reads `group` and
 * `editor` from this node to build the group's settings widget.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.infrastructure.gui

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.motion.MotionGroup
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.motion.MotionProjectEditor
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.TreeIcons
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CIcon

/**
 * ツリーのモーショングループのフォルダ。名前の無いグループは [defaultGroupName] で表示する。
 */
class OWMotionGroupFolderTree(val group: MotionGroup, val editor: MotionProjectEditor) : ICTreeAccessible {
    /**
     * Read from the group on every access, so a rename appears the next time the label is drawn.
     */
    val groupName: String get() = group.name

    override val treeAccess: TreeAccess = object : TreeAccess(this) {
        // Only an empty name is replaced; a name made of spaces is shown as it is.
        override fun getText(selector: TreeSelector): String = groupName.ifEmpty { defaultGroupName() }

        override fun getIcon(selector: TreeSelector): CIcon = TreeIcons.folderIcon
    }

    companion object {
        /** 名前の無いグループの表示名 */
        fun defaultGroupName(): String = "(no group)"
    }
}
