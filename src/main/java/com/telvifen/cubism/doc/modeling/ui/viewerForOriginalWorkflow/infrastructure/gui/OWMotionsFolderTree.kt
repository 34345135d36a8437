/*
 * Builds the "motions" subtree: one folder item per group of the editor returned by
 * `motionService`, each holding one child per motion entry, and then asks the tree widget to
 * rebuild. The top folder item is created on the first build and reused afterwards, so later
 * builds only replace its children. `motionService` is called again on each build, so the groups
 * shown are always the editor's current ones.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.infrastructure.gui

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.UiModel
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.motion.MotionProjectEditor
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.tree.OWTreeWidget
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.TreeIcons
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CIcon
import com.telvifen.ui.tree.TreeItem

/**
 * ツリーの「motions」フォルダ: グループのフォルダと、その中のモーション。
 * [build] で中身を作り直す (フォルダのアイテム自体は同じものを使い続ける)。
 */
class OWMotionsFolderTree(
    private val uiModel: UiModel,
    private val treeWidget: OWTreeWidget,
    private val motionService: () -> MotionProjectEditor,
) : ICTreeAccessible {

    /**
     * The label is always `FOLDER_NAME`, whatever the contents are.
     */
    override val treeAccess: TreeAccess = object : TreeAccess(this) {
        override fun getText(selector: TreeSelector): String = FOLDER_NAME

        override fun getIcon(selector: TreeSelector): CIcon = TreeIcons.folderIcon
    }

    /** 「motions」フォルダのアイテム。モデルを開くまでは null */
    var treeItem: TreeItem<OWTreeNode>? = null
        private set

    fun build() {
        // With no project open, nothing is built, and `treeItem` keeps its previous value (null
        // before the first model).
        if (uiModel.currentProject() == null) return
        val editor = motionService()
        // The folder item is created on the first build and kept, so rebuilds reuse the same item.
        val folder = treeItem ?: TreeItem<OWTreeNode>().also {
            it.value = OWTreeNode(this)
            it.icon = TreeIcons.folderIcon
            treeItem = it
        }
        // Children are cleared before groups are added again, so repeated builds do not duplicate
        // them.
        folder.clearChildren()
        for (group in editor.groups) {
            // A new wrapper and new items are created on each build, so group nodes from an
            // earlier build are not reused.
            val groupFolder = OWMotionGroupFolderTree(group, editor)
            val groupItem = TreeItem<OWTreeNode>().apply {
                value = OWTreeNode(groupFolder)
                icon = TreeIcons.folderIcon
            }
            for (entry in group.entries) {
                groupItem.addChild(TreeItem<OWTreeNode>().apply {
                    value = OWTreeNode(entry)
                    // The entry's icon is taken from its own tree access, using the empty
                    // selector.
                    icon = entry.treeAccess.getIcon(TreeSelector.empty)
                })
            }
            folder.addChild(groupItem)
        }
        // The rebuild runs after all children are in place, so the widget sees the finished
        // subtree.
        treeWidget.rebuildTree()
    }

    companion object {
        /** フォルダの表示名 (展開状態のパスにも使われる) */
        const val FOLDER_NAME = "motions"
    }
}
