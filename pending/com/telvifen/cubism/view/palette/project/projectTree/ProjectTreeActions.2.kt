package com.telvifen.cubism.view.palette.project.projectTree

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.doc.animation.ResourceActions
import com.telvifen.cubism.doc.animation.movie.res.CResourceData
import com.telvifen.cubism.doc.animation.movie.res.CResourceGroup
import com.telvifen.cubism.doc.animation.movie.track.resource.ACResource_File
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.inspector.inspectorTree.SelectedFileProvider
import com.telvifen.inspector.inspectorTree.TreeItem
import com.telvifen.inspector.inspectorTree.TreeNodeList
import com.telvifen.inspector.inspectorTree.TreeNodeValues
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.util.FileUtil
import com.telvifen.util.ResourceUtils
import com.telvifen.util.UUOption
import com.telvifen.util.log.AppLogger
import app.text.Messages

object ProjectTreeActions {

    fun openResourceFile(
        pack: CECompletePack, content: CAnimationFileContent, data: CResourceData) {
        val res = data.resourceRef
        // Only file-backed resources can be opened; any other kind throws instead of being skipped
        // silently.
        val file = if (res is ACResource_File) res.srcFile else throw UnsupportedOperationException(
            "not implemented : ${data.resourceRef}"
        )
        if (file == null) {
            AppLogger.error("file is null")
            return
        }
        // A missing file is logged but still passed to open, which then reports the failure
        // itself.
        if (!file.exists()) {
            AppLogger
                .error("file not found : " + FileUtil.toPathString(file))
        }
        CEAppCtrl.getInstance().command_open(file)
    }

    fun allEntriesInContent(
        treeNodes: TreeNodeList, content: CAnimationFileContent
    ): Boolean {
        for (node in treeNodes.nodes) {
            val item = node.value as TreeItem?
            val wrapper = item?.item
            // One foreign node makes the whole drop rejected; an empty node list counts as all in
            // content.
            if (wrapper !is APJWrapper_AnimationResourceEntry || wrapper.animFileContent !== content) {
                return false
            }
        }
        return true
    }

    fun moveDroppedEntries(
        pack: CECompletePack, content: CAnimationFileContent, nodeValues: TreeNodeValues): Boolean {
        AppLogger.info(
            "dropped : ${nodeValues.values.joinToString()}")
        // The drop parent decides the target: the content node means the root group, a group node
        // means that group.
        val item = nodeValues.getTree().getDropLocation().getParentNode()
        val wrapper0 = item!!.value!! as TreeItem
        val wrapper = wrapper0.item
        val group: CResourceGroup? =
            if (wrapper is PJWrapper_CAnimationFileContent) {
                content.animation.resourceManager.rootGroup
            } else if (wrapper is PJWrapper_AnimationResourceGroup) {
                wrapper.resourceEntry as? CResourceGroup
            } else {
                null
            }

        if (group == null) {
            return false
        }

        /*
         * 対象エントリだけに絞り込んで、リストに登録します。
         * 全て登録完了後、移動処理を行います。
         */
        var entries: MutableList<APJWrapper_AnimationResourceEntry> = mutableListOf()
        for (o in nodeValues.values) {
            val entry = o as? APJWrapper_AnimationResourceEntry
            if (entry != null) {
                entries.add(entry)
            }
        }

        // 対象のエントリを一度削除。
        for (entry in entries) {
            entry.parentGroup.remove(entry.resourceEntry)
        }

        // 対象のエントリをグループに移動。
        for (entry in entries) {
            // Inserting each entry at the same index reverses their order; for example, A then B
            // dropped at 0 ends as B, A.
            if (nodeValues.getTree().getDropLocation().isAtHead()) {
                // リストの先頭に追加。
                group.add(entry.resourceEntry, 0)
            } else {
                // 指定位置に追加。
                group.add(entry.resourceEntry, nodeValues.getTree().getDropLocation().getIndex())
            }
        }
        content.updateLastModifiedTimeOfAllDocs()
        return true
    }

    fun refreshProjectOnDrop(pack: CECompletePack, content: CAnimationFileContent, provider: SelectedFileProvider): Boolean {
        pack.updateProject()
        content.updateLastModifiedTimeOfAllDocs()
        return true
    }

    fun addResourceToTimeline(pack: CECompletePack, content: CAnimationFileContent, data: CResourceData) {
        try {
            val res = data.resourceRef
            // Non-file resources are ignored; any failure while adding is only printed, so the
            // menu action never throws.
            val file = if (res is ACResource_File) res else return
            TimelineUtils.addResource(pack, content, file)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun removeResourceFromTimeline(pack: CECompletePack, content: CAnimationFileContent, data: CResourceData) {
        // A missing resource reference leaves the timeline untouched.
        val res = data.resourceRef ?: return
        TimelineUtils.removeResource(pack, content, res)
    }

    fun setupResourceMenuItem(item: CMenuItem, resource: PJWrapper_AnimationResource) {
        // The item is disabled for non-file resources, which is what makes the forced cast in the
        // handler hold.
        item.setEnabled(resource.resourceRef is ACResource_File)
        item.addOnAction {
            val file = (resource.resourceRef!! as ACResource_File).srcFile
            if (file != null) {
                ResourceUtils.revealInFileManager(file)
            }
        }
    }

    fun addGroup(
        group: CResourceGroup, content: CAnimationFileContent, selector: TreeSelector
    ) {
        // Cancelling the prompt returns null and leaves the group unchanged.
        var name: String?
        name = UUOption.promptText(
            Messages.translate("CUB3-1135"),
            Messages.translate("CUBI-0055")
        ) ?: return
        group.add(CResourceGroup(group.resourceManager, name))
        content.updateLastModifiedTimeOfAllDocs()
        selector.update()
    }

    fun renameResource(
        resource: PJWrapper_AnimationResource, content: CAnimationFileContent, selector: TreeSelector
    ) {
        val name: String
        val name0 = resource.resourceRef.name
        name = UUOption.promptText(
            Messages.translate("CUB3-1135"),
            name0
        ) ?: return
        // The tree is updated before the modified time is touched, so the label shows the new name
        // at once.
        resource.resourceRef.name = name
        selector.update()
        content.updateLastModifiedTimeOfAllDocs()
    }

    fun renameGroup(
        selector: TreeSelector, content: CAnimationFileContent, group: CResourceGroup
    ) {
        val name: String?
        val name0 = group.name
        name = UUOption.promptText(
            Messages.translate("CUB3-1135"),
            name0
        ) ?: return
        group.name = name
        selector.update()
        content.updateLastModifiedTimeOfAllDocs()
    }

    fun deleteSelectedEntries(
        entry: APJWrapper_AnimationResourceEntry, pack: CECompletePack, content: CAnimationFileContent, selector: TreeSelector
    ) {
        val entries = entry.getSelectedResourceEntries(selector)

        val actions = ResourceActions.collectResources(entries)

        // Nothing is removed unless the user confirms the collected resources.
        if (!ResourceActions.confirmRemove(content, actions)) {
            return
        }
        ResourceActions.removeResources(pack, content, actions, true)
    }
}
