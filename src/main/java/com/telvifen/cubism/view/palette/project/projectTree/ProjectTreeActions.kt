/*
 * Holds the project tree's actions on model images and animation resources: deleting images or
 * their layer groups, switching an image's current layer image, applying drag moves, dropping
 * resource entries into groups, and adding, renaming, opening, revealing and removing resources.
 * Model-image changes open an edit with beginEdit on the document's current edit mode, add
 * undoable commands to it, and usually close it with endEditDefault, whose block refreshes views
 * and texture state. Animation-resource changes instead mutate resource groups or names directly,
 * then update the last-modified time of the content's documents and, for prompts, the tree
 * selector.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.ModelingActions
import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.doc.animation.ResourceActions
import com.telvifen.cubism.doc.animation.movie.res.CResourceData
import com.telvifen.cubism.doc.animation.movie.res.CResourceGroup
import com.telvifen.cubism.doc.animation.movie.track.resource.ACResource_File
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.extension.textureInput.inputFilter.CLayerSelectorMap
import com.telvifen.cubism.doc.model.texture.TextureUtil
import com.telvifen.cubism.doc.model.texture.modelImage.CModelImage
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.inspector.inspectorTree.SelectedFileProvider
import com.telvifen.inspector.inspectorTree.TreeItem
import com.telvifen.inspector.inspectorTree.TreeNodeList
import com.telvifen.inspector.inspectorTree.TreeNodeValues
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CLayeredImageGuid
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.undo.UUUndo
import com.telvifen.util.DebugUtil
import com.telvifen.util.FileUtil
import com.telvifen.util.ResourceUtils
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads
import com.telvifen.util.log.AppLogger

object ProjectTreeActions {
    /**
     * True when any node on the path to this node wraps a modeling document whose model source is
     * this exact instance, compared by identity rather than equality, so nodes under another
     * document never match.
     */
    fun containsModelSource(info: TreeSelector.NodeInfo, modelSource: CModelSource): Boolean {
        return info.accessiblePath.any {
            it is PJWrapper_CModelingDocument && it.doc.modelSource === modelSource
        }
    }

    /**
     * Asks before removing the given images in one undoable edit; the message shows the count and
     * at most ten names, since joinToString with limit 10 truncates after the tenth. An empty list
     * throws in developer mode and otherwise returns without asking. Declining returns before
     * beginEdit, so no edit is opened.
     */
    private fun confirmDeleteModelImages(pack: CECompletePack, doc: CModelingDocument, images: List<CModelImage>) {
        if (images.isEmpty()) {
            if (DebugUtil.developerMode) {
                throw IllegalStateException()
            }
            return
        }
        val nameList = images.joinToString(limit = 10) { it.name }
        val message = Messages.instance.translate("CUB3-1402").format(images.size, nameList)
        val confirmed = UUOption.instance.confirmYesNo(message)
        if (!confirmed) {
            return
        }
        val undo = doc.currentEditMode.beginEdit("Delete ModelImages")
        for (image in images) {
            undo += doc.modelSource.textureManager.handler.createRemoveCommand(image.guid)
        }
        doc.currentEditMode.endEditDefault {
            pack.updateProject()
            pack.updateInspector()
        }
    }

    /**
     * For each image, queues removal of every layer entry in its layer selector map except the one
     * currently shown, all inside one edit. Images with no layer input data or no image-to-layer
     * map are skipped. Example: keys A, B, C with current B queue removal of A and C; with a null
     * current guid every non-null key is queued.
     */
    private fun removeUnusedImageGroups(pack: CECompletePack, doc: CModelingDocument, images: List<CModelImage>) {
        val undo = doc.currentEditMode.beginEdit("Delete ModelImage Groups")
        for (image in images) {
            val currentGuid: CLayeredImageGuid? = image.inputFilterEnv.currentImageGuid
            val layerInput: CLayerSelectorMap? = image.inputFilterEnv.layerInputData
            if (layerInput == null) {
                continue
            }
            val input = layerInput.imageToLayerInput
            if (input == null) {
                continue
            }

            for (guid in input.keys.filter { it != currentGuid }) {
                undo += doc.modelSource.textureManager.handler.createRemoveLayerCommand(image, guid)
            }
        }
        doc.currentEditMode.endEditDefault {
            pack.updateProject()
        }
    }

    /**
     * Removes a single layer entry of one image as its own undoable edit and then refreshes the
     * project view.
     */
    private fun removeImageGroupEntry(pack: CECompletePack, doc: CModelingDocument, image: CModelImage, guid: CLayeredImageGuid) {
        val undo = doc.currentEditMode.beginEdit("Delete ModelImage Groups")
        undo += doc.modelSource.textureManager.handler.createRemoveLayerCommand(image, guid)
        doc.currentEditMode.endEditDefault {
            pack.updateProject()
        }
    }

    /**
     * Records the switch of an image's current layer image as one undo step: redo sets newGuid and
     * undo restores oldGuid, each then resetting the image and refreshing only that image's
     * texture from the model source. The last lambda passed to createUndo updates the project and
     * repaints the canvas. oldGuid may be null, so undoing can restore a state with no current
     * image.
     */
    fun changeCurrentImage(pack: CECompletePack, doc: CModelingDocument, image: CModelImage, oldGuid: CLayeredImageGuid?, newGuid: CLayeredImageGuid) {
        val undo = doc.currentEditMode.beginEdit("Change Current")
        undo += UUUndo.instance.createUndo("Change Current", true, {
            AppLogger.instance.info("redo")
            image.inputFilterEnv.currentImageGuid = newGuid
            image.reset()
            TextureUtil.factory.refreshImages(doc.modelSource, setOf(image.guid))
        }, {
            AppLogger.instance.info("undo")
            image.inputFilterEnv.currentImageGuid = oldGuid
            image.reset()
            TextureUtil.factory.refreshImages(doc.modelSource, setOf(image.guid))
        }) {
            pack.updateProject()
            pack.repaintCanvas()
        }
        // Once the edit closes, the texture handler is marked dirty.
        doc.currentEditMode.endEditDefault {
            doc.modelSource.textureManager.handler.dirty = true
        }
    }

    /**
     * Gathers from every list the items its collectAffected reports, treating a null result as
     * empty; any such item refuses the whole move, so nothing is applied and false is returned.
     * Otherwise every list applies itself to the document into the same undo, in list order, and
     * the method returns true.
     */
    private fun applyDragMove(pack: CECompletePack, doc: CModelingDocument, newList: List<MotionSyncPresetDialog>): Boolean {
        val undo = doc.currentEditMode.beginEdit("Drag Move")

        // Items that block the move; if any exist, the move is refused
        val affected = mutableListOf<Any?>()
        for (list in newList) {
            affected.addAll(list.collectAffected(doc) ?: emptyList())
        }
        if (affected.isNotEmpty()) {
            UUOption.instance.showInformation(
                    Messages.instance.translate("CUB3-1933") + affected.joinToString(", "))
            // The refused move closes the edit from beginEdit without recording it.
            doc.currentEditMode.endEdit(true)
            return false
        }
        for (list in newList) {
            list.applyTo(doc, undo)
        }

        // After the edit the texture handler is refreshed, the texture is switched to the model
        // image, the model source is verified, and the project update is deferred to a later
        // UI-thread turn.
        doc.currentEditMode.endEditDefault {
            doc.modelSource.textureManager.handler.refresh()
            ModelingActions.instance.switchTextureToModelImage(CEAppCtrl.current(), doc.modelSource)
            doc.modelSource.verify(true)
            UiThreads.instance.invokeLater {
                pack.updateProject()
            }
        }
        return true
    }

    /**
     * Public entry point with the same result as applyDragMove.
     */
    fun dragMove(ctrl: CECompletePack, doc: CModelingDocument, newList: List<MotionSyncPresetDialog>): Boolean {
        return applyDragMove(ctrl, doc, newList)
    }

    /**
     * Shows the confirmation first; nothing is removed if the user declines or the list is empty.
     */
    fun deleteModelImages(ctrl: CECompletePack, doc: CModelingDocument, images: List<CModelImage>) {
        confirmDeleteModelImages(ctrl, doc, images)
    }

    fun deleteModelImageGroups(ctrl: CECompletePack, doc: CModelingDocument, images: List<CModelImage>) {
        removeUnusedImageGroups(ctrl, doc, images)
    }

    fun removeImageGroup(ctrl: CECompletePack, doc: CModelingDocument, image: CModelImage, guid: CLayeredImageGuid) {
        removeImageGroupEntry(ctrl, doc, image, guid)
    }

    /**
     * Opens the source file of a file-backed resource through the app's open command. Any other
     * resource kind throws UnsupportedOperationException, and a null source file logs an error and
     * returns. A missing file is only logged: the open command is still called with it.
     */
    fun openResourceFile(
        pack: CECompletePack, content: CAnimationFileContent, data: CResourceData) {
        val res = data.resourceRef
        val file = if (res is ACResource_File) res.srcFile else throw UnsupportedOperationException(
            "not implemented : ${data.resourceRef}"
        )
        if (file == null) {
            AppLogger.error("file is null")
            return
        }
        if (!file.exists()) {
            AppLogger
                .error("file not found : " + FileUtil.toPathString(file))
        }
        CEAppCtrl.getInstance().command_open(file)
    }

    /**
     * True only when every node's item is a resource-entry wrapper belonging to this exact
     * content, by identity. A node with a null value or any other wrapper gives false, a value
     * that is not a TreeItem throws ClassCastException, and an empty node list gives true.
     */
    fun allEntriesInContent(
        treeNodes: TreeNodeList, content: CAnimationFileContent
    ): Boolean {
        for (node in treeNodes.nodes) {
            val item = node.value as TreeItem?
            val wrapper = item?.item
            if (wrapper !is APJWrapper_AnimationResourceEntry || wrapper.animFileContent !== content) {
                return false
            }
        }
        return true
    }

    /**
     * Moves the dropped resource entries into the group under the drop parent, at the drop
     * position. The parent must wrap an animation file, meaning its root group, or a resource
     * group whose entry is a CResourceGroup; otherwise it returns false and moves nothing. The
     * parent node and its value must be non-null, or the !! operators throw.
     */
    fun moveDroppedEntries(
        pack: CECompletePack, content: CAnimationFileContent, nodeValues: TreeNodeValues): Boolean {
        AppLogger.info(
            "dropped : ${nodeValues.values.joinToString()}")
        val item = nodeValues.tree.getDropLocation().getParentNode()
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
        // Dropped values that are not entry wrappers are left out of the move without notice.
        for (o in nodeValues.values) {
            val entry = o as? APJWrapper_AnimationResourceEntry
            if (entry != null) {
                entries.add(entry)
            }
        }

        // The drop index counts the rows under the drop parent before the removal: an animation
        // file lists its scenes ahead of the root group's entries, and each moved entry of this
        // group ahead of the drop leaves a row less.
        val dropIndex = nodeValues.tree.getDropLocation().getIndex()
        val groupIndex = if (dropIndex < 0 || wrapper !is PJWrapper_CAnimationFileContent) dropIndex
            else maxOf(dropIndex - content.sceneDocs.size, 0)
        // Only entries already in the target group ahead of the drop shift the index; entries from
        // other groups give indexOf -1 and are not counted. Example: an animation file with 2
        // scenes dropped at row 5 gives group index 3, and one moved entry at group index 1 lowers
        // it to 2. At the head entries go to 0, 1, 2 and so on; otherwise to index plus i, but a
        // negative index is passed unchanged to every entry.
        val index = groupIndex - entries.count { group.children.indexOf(it.resourceEntry) in 0 until groupIndex }

        // 対象のエントリを一度削除。
        for (entry in entries) {
            // Each entry leaves its own parent group, which may differ from the target group,
            // before any is inserted.
            entry.parentGroup.remove(entry.resourceEntry)
        }

        // 対象のエントリをグループに移動。
        for ((i, entry) in entries.withIndex()) {
            // Each entry goes in after the one before it, so A then B dropped at 0 ends as A, B.
            if (nodeValues.tree.getDropLocation().isAtHead()) {
                // リストの先頭に追加。
                group.add(entry.resourceEntry, i)
            } else {
                // 指定位置に追加。
                group.add(entry.resourceEntry, if (index < 0) index else index + i)
            }
        }
        content.updateLastModifiedTimeOfAllDocs()
        return true
    }

    /**
     * The provider is never read: this refreshes the project, updates the content's modified time
     * and always returns true.
     */
    fun refreshProjectOnDrop(pack: CECompletePack, content: CAnimationFileContent, provider: SelectedFileProvider): Boolean {
        pack.updateProject()
        content.updateLastModifiedTimeOfAllDocs()
        return true
    }

    /**
     * Only file-backed resources are added; any other kind returns silently, and any throwable
     * from adding is printed rather than propagated.
     */
    fun addResourceToTimeline(pack: CECompletePack, content: CAnimationFileContent, data: CResourceData) {
        try {
            val res = data.resourceRef
            val file = if (res is ACResource_File) res else return
            TimelineUtils.addResource(pack, content, file)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * A null resource reference returns without change; any other reference goes to the timeline,
     * whether file-backed or not.
     */
    fun removeResourceFromTimeline(pack: CECompletePack, content: CAnimationFileContent, data: CResourceData) {
        val res = data.resourceRef ?: return
        TimelineUtils.removeResource(pack, content, res)
    }

    /**
     * Enables the item only for file-backed resources; its action reveals the source file in the
     * file manager when one is set. The action casts with !! and as, so firing it for any other
     * kind of resource throws.
     */
    fun setupResourceMenuItem(item: CMenuItem, resource: PJWrapper_AnimationResource) {
        item.setEnabled(resource.resourceRef is ACResource_File)
        item.addOnAction {
            val file = (resource.resourceRef!! as ACResource_File).srcFile
            if (file != null) {
                ResourceUtils.revealInFileManager(file)
            }
        }
    }

    /**
     * Prompts for a name with translated title and default text; cancelling yields null and
     * returns without change. Otherwise appends a new group that shares the parent's resource
     * manager, updates the content's modified time and refreshes the selector.
     */
    fun addGroup(
        group: CResourceGroup, content: CAnimationFileContent, selector: TreeSelector
    ) {
        var name: String?
        name = UUOption.promptText(
            Messages.translate("CUB3-1135"),
            Messages.translate("CUBI-0055")
        ) ?: return
        group.add(CResourceGroup(group.resourceManager, name))
        content.updateLastModifiedTimeOfAllDocs()
        selector.update()
    }

    /**
     * Prompts with the current name as the default; cancelling leaves the name unchanged. Here the
     * selector is updated before the modified time, the reverse of addGroup.
     */
    fun renameResource(
        resource: PJWrapper_AnimationResource, content: CAnimationFileContent, selector: TreeSelector
    ) {
        val name: String
        val name0 = resource.resourceRef.name
        name = UUOption.promptText(
            Messages.translate("CUB3-1135"),
            name0
        ) ?: return
        resource.resourceRef.name = name
        selector.update()
        content.updateLastModifiedTimeOfAllDocs()
    }

    /**
     * Same flow as renameResource, applied to a resource group's name.
     */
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

    /**
     * Collects the entries selected in the tree through the given entry, turns them into removal
     * actions, and removes them only after confirmRemove agrees for this content.
     */
    fun deleteSelectedEntries(
        entry: APJWrapper_AnimationResourceEntry, pack: CECompletePack, content: CAnimationFileContent, selector: TreeSelector
    ) {
        val entries = entry.getSelectedResourceEntries(selector)

        val actions = ResourceActions.collectResources(entries)

        if (!ResourceActions.confirmRemove(content, actions)) {
            return
        }
        ResourceActions.removeResources(pack, content, actions, true)
    }
}
