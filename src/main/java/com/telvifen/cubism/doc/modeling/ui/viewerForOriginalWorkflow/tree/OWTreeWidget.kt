/*
 * Hosts a single-selection tree viewer for the current project together with a motions folder
 * subtree, and imports files dropped onto the pane. Rebuilding the motion tree follows a fixed
 * order: record which motion group folders are expanded, rebuild, refresh titles, then expand the
 * folders whose names match. The project lambdas read the current project each time they run and
 * use !!, so they throw when no project is open. The constructor asserts it runs on the event
 * dispatch thread.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.tree

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.ModelImporter
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.UiModel
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.infrastructure.gui.OWMotionGroupFolderTree
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.infrastructure.gui.OWMotionsFolderTree
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.infrastructure.gui.OWTreeNode
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.infrastructure.gui.OWTreeViewerPanel
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.event.filedrop.FileDropAdapter
import com.telvifen.ui.tree.CTree
import com.telvifen.ui.tree.TreeItem
import com.telvifen.ui.tree.event.SelectedItems
import com.telvifen.util.DebugUtil
import com.telvifen.util.UiThreads
import java.io.File

class OWTreeWidget(private val uiModel: UiModel) : CSimplePane() {
    /**
     * A null current project throws NullPointerException, and a project that is not
     * ICTreeAccessible throws ClassCastException.
     */
    private val treeViewerPanel = OWTreeViewerPanel { uiModel.currentProject()!! as ICTreeAccessible }
    val motionsFolderTree = OWMotionsFolderTree(uiModel, this) { uiModel.currentProject()!!.owProject.motionService() }
    /**
     * Returns only the first selected item, and null when nothing is selected.
     */
    val selectedItem: TreeItem<OWTreeNode>?
        get() = treeViewerPanel.selectedItem.firstOrNull() as TreeItem<OWTreeNode>?
    var onTreeItemSelectedCallback: ((SelectedItems<OWTreeNode>) -> Unit)? by treeViewerPanel::onTreeItemSelectedCallback

    init {
        DebugUtil.assertTrue { UiThreads.isEventDispatchThread }
        setCenter(treeViewerPanel)
        treeViewerPanel.selectionMode = CTree.SelectionMode.SINGLE_TREE_SELECTION
        // Each drop is imported against the model's base directory, and every file the importer
        // returns is opened; the !! throws if no base directory is set.
        dropTargetListener = FileDropAdapter { fileList ->
            UiThreads.invokeNowOrLater {
                val baseDirectory: File = uiModel.baseDirectory()!!
                for (file in ModelImporter.importFiles(baseDirectory, fileList))
                    uiModel.openFile(file, true)
            }
        }
    }

    fun buildMotionTree() {
        // The names are captured before build() so they can be reapplied to the folders that
        // build() produces.
        val expandedGroupNames = getExpandedMotionGroupFolderNames()
        motionsFolderTree.build()
        updateTreeNodeTitles()
        expandMotionGroupFolders(expandedGroupNames)
    }

    fun rebuildTree() = treeViewerPanel.rebuildTree()
    fun updateTreeNodeTitles() = treeViewerPanel.updateTreeNodeTitles()
    fun selectTreeItemWithoutEvent(item: TreeItem<OWTreeNode>) = treeViewerPanel.selectTreeItemWithoutEvent(item)

    private fun expandMotionGroupFolders(expandedGroupNames: List<String>) {
        expandedGroupNames.forEach { name ->
            val folderName = if (name == OWMotionGroupFolderTree.defaultGroupName()) "" else name
            val folder = motionsFolderTree.treeItem?.children?.find { (it.value?.target() as? OWMotionGroupFolderTree)?.groupName == folderName }
            folder?.let { treeViewerPanel.expand(folder) }
        }
    }

    /**
     * Only expanded paths containing "//motions//" count, and the text after its first occurrence
     * is the group name, so "root//motions//Idle" yields "Idle".
     */
    private fun getExpandedMotionGroupFolderNames(): List<String> {
        return treeViewerPanel.pathsToExpanded
            .filter { path -> path.contains("//motions//") }
            .mapNotNull { path -> path.substringAfter("//motions//") }
    }
}
