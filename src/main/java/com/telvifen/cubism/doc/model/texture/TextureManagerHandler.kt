/*
 * Builds undoable edits over a CTextureManager's raw (layered) images, model image groups, model
 * images, texture atlases and layer inputs, and answers which of them are still in use. Most
 * editing methods build an Undo_AddOrRemove subclass, apply it at once with forceRedo and return
 * it so a caller can add it to a GroupUndo. The list-based undo classes record the object's
 * position when they remove it, so undoing puts it back at the same index. Usage queries gather
 * model image guids from art meshes, art paths and atlas entries to decide what may be deleted.
 * relinkLinkedRawImages rebuilds each model image's linked raw image set from its layer input
 * data, and the dirty flag lets notifyUpdated defer refresh until flushPendingChanges.
 */
package com.telvifen.cubism.doc.model.texture

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.drawable.ACDrawableSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.extension.textureInput.inputFilter.CLayerInputData
import com.telvifen.cubism.doc.model.extension.textureInput.inputFilter.CLayerSelectorMap
import com.telvifen.cubism.doc.model.texture.modelImage.CModelImage
import com.telvifen.cubism.doc.model.texture.modelImage.CModelImageGroup
import com.telvifen.cubism.doc.model.texture.textureAtlas.CTextureAtlas
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Base
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.resources.CLayer
import com.telvifen.cubism.doc.resources.CLayerGroup
import com.telvifen.cubism.doc.resources.CLayeredImage
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.graphics.CImageResource
import com.telvifen.graphics.CWritableImage
import com.telvifen.type.CAffine
import com.telvifen.type.CLayeredImageGuid
import com.telvifen.type.CModelImageGuid
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.GroupUndo
import com.telvifen.undo.LambdaUndo
import com.telvifen.undo.Undo_AddOrRemove
import com.telvifen.util.UUOption
import com.telvifen.util.DialogResult
import com.telvifen.util.SwingTaskRunner
import com.telvifen.util.Profiler
import com.telvifen.util.async.ActionCallback
import com.telvifen.util.log.AppLogger

/**
 * Its only field of its own is dirty; every lookup goes through textureManager, whose modelSource
 * also serves as the owner object of the model-level undo classes.
 */
class TextureManagerHandler(private val textureManager: CTextureManager) {
    /**
     * Read through textureManager on each access, never cached here.
     */
    val modelSource: CModelSource
        get() = this.textureManager.modelSource

    /**
     * The returned undo has already been applied by forceRedo, so callers only record it. The
     * default insertIndex of -1 is passed unchanged to the texture manager's add call.
     */
    fun addRawImageUndo(wrapper: LayeredImageWrapper, insertIndex: Int = -1): ACUndoable {
        val undo = UndoAddOrRemove_RawImageWrapper(modelSource, wrapper, insertIndex, true)
        undo.forceRedo()
        return undo
    }

    /**
     * Same pattern as addRawImageUndo: build the add undo, apply it now, return it.
     */
    fun addModelImageGroupUndo(group: CModelImageGroup, insertIndex: Int = -1): ACUndoable {
        val undo = UndoAddOrRemove_ModelImageGroup(modelSource, group, insertIndex, true)
        undo.forceRedo()
        return undo
    }

    /**
     * The image is added to the given group, which need not be one already in the model.
     */
    fun addModelImageUndo(group: CModelImageGroup, image: CModelImage, insertIndex: Int = -1): ACUndoable {
        val undo = UndoAddOrRemove_ModelImage(group, image, insertIndex, true)
        undo.forceRedo()
        return undo
    }

    /**
     * The guid must name an existing model image, or the !! throws. The -1 index is replaced
     * inside remove() by the image's real position in its group, so undo restores that position.
     */
    fun removeModelImageUndo(guid: CModelImageGuid): ACUndoable {
        val image: CModelImage = this.modelSource.textureManager.getModelImage(guid)!!
        val res = UndoAddOrRemove_ModelImage(image.group, image, -1, false)
        res.forceRedo()
        return res
    }

    /**
     * Groups that still hold model images are skipped. Each empty group is removed at once and its
     * undo appended to the caller's GroupUndo.
     */
    fun removeEmptyModelImageGroups(groups: List<CModelImageGroup>, undo: GroupUndo) {
        val list = groups.filter { it.modelImages.isEmpty() }
        if (list.isEmpty()) {
            return
        }

        for (elem in list) {
            removeEmptyGroup(elem, undo)
        }
    }

    /**
     * Checks emptiness again, so a group that is not empty is left alone even when called
     * directly.
     */
    private fun removeEmptyGroup(group: CModelImageGroup, undo: GroupUndo) {
        if (group.modelImages.isNotEmpty()) {
            return
        } else {
            val removeUndo = UndoAddOrRemove_ModelImageGroup(this.modelSource, group, -1, false)
            // Marks the undo as redoable and then runs redo, which performs the removal now
            // instead of waiting for a later redo.
            removeUndo.set_redoable(true)
            removeUndo.redo()
            undo.plusAssign(removeUndo)
        }
    }

    /**
     * Returns true when there is nothing to remove, when the user answers No, or when the removal
     * finishes. Returns false on Cancel, or when no edit can be opened, in which case an
     * information message is shown.
     */
    fun removeUnusedRawImages(base: CModelingEditMode_Base, pack: CECompletePack, confirm: Boolean): Boolean {
        Profiler.begin("check unused raw images")
        val list = this.getUnusedRawImages()
        if (list.isEmpty()) {
            return true
        } else {
            Profiler.end("check unused raw images", 0L)
            if (confirm) {
                var str = list.joinToString(", ") { it.image.name }
                // Caps the joined names shown in the dialog. For example, names that join to 75
                // characters become their first 60 characters plus "...", 63 in all.
                if (str.length >= 60) {
                    str = str.substring(0, 60) + "..."
                }

                val msg = String.format(Messages.translate("CUB3-3054"), list.size, str)
                val res = UUOption.askYesNoCancelOnFrame(msg)
                if (res == DialogResult.CANCEL) {
                    return false
                }

                if (res == DialogResult.NO) {
                    return true
                }
            }

            // Removal only happens in the main modeling edit mode, and only when beginEdit gives
            // an undo to collect into.
            val main = base as? CModelingEditMode_Main
            if (main != null) {
                val undo = main.beginEdit("Remove unused raw images")
                if (undo != null) {
                    for (wrapper in list) {
                        val guid = wrapper.image.guid

                        // For each unused raw image, the layer inputs that point to it are
                        // detached from every model image first, and only then is the raw image
                        // removed. All steps run now and are grouped in the edit's undo.
                        for (modelImage in this.textureManager.allModelImages) {
                            val inputData = modelImage.inputFilterEnv.layerInputData
                            if (inputData != null && inputData.get(guid) != null) {
                                // Passing null layers is fine for a removal: remove() reads the
                                // current inputs from the map before deleting them, so undo can
                                // put them back.
                                undo += UndoAddOrRemove_LayerInput(inputData, guid, null, false).forceRedo() as ACUndoable
                            }
                        }

                        // The guid comes from rawImages, so the lookup finds it unless an earlier
                        // step removed it.
                        val res = this.textureManager.getRawImage(guid)!!
                        val image = res.image
                        undo += UndoAddOrRemove_RawImage(this.modelSource, image, -1, false).forceRedo() as ACUndoable
                    }

                    // The view refresh is passed to endEdit as a callback.
                    main.endEdit { pack.refreshViews() }
                    return true
                }
            }

            // Reached when base is not the main edit mode or beginEdit returned null.
            UUOption.showInformationOnFrame(Messages.translate("CUB3-0931"))
            return false
        }
    }

    /**
     * A raw image is kept in the result when no model image has it as its current image and no art
     * mesh uses those model images.
     */
    fun getUnusedRawImages(): List<LayeredImageWrapper> {
        return this.textureManager.rawImages.filter {
            val set = this.getModelImageGuidsForRawImage(it.image.guid)
            this.getArtMeshesUsingImages(set).isEmpty() && set.isEmpty()
        }
    }

    /**
     * Delegates to TextureInputUtil; the result may be null, as the return type allows.
     */
    fun removeLayerInputUndo(image: CModelImage, guid: CLayeredImageGuid): ACUndoable? {
        return TextureInputUtil.removeLayerInput(image, guid)
    }

    /**
     * Gathers every model image whose current image is one of the guids, then the art meshes using
     * them. When both are empty the answer is NO without any dialog. Otherwise a Yes/Cancel dialog
     * with counts comes first, and Cancel there returns CANCEL before the Yes/No/Cancel question
     * is asked.
     */
    fun confirmRawImageDeletion(guids: List<CLayeredImageGuid>): DialogResult {
        val set = guids.flatMapTo(mutableSetOf<CModelImageGuid>()) { this.getModelImageGuidsForRawImage(it) }
        val list = this.getArtMeshesUsingImages(set)
        if (!list.isEmpty() || !set.isEmpty()) {
            if (!this.confirmArtMeshUsage(set, list)) {
                return DialogResult.CANCEL
            }

            return UUOption.askYesNoCancelOnFrame(Messages.translate("CUB3-1988"))
        } else {
            return DialogResult.NO
        }
    }

    /**
     * Splits the affected meshes by visibility in the hierarchy. For example, 5 meshes of which 3
     * are visible are formatted as set.size, 3 and 2.
     */
    private fun confirmArtMeshUsage(set: Set<CModelImageGuid>, list: List<CArtMeshSource>): Boolean {
        val visibleCount = list.filter { it.isVisibleInHierarchy() }.size
        val msg = String.format(Messages.translate("CUB3-0967"), set.size, visibleCount, list.size - visibleCount)
        return UUOption.confirmYesCancelOnFrame(msg)
    }

    /**
     * When confirm is true and model images use this raw image, the art meshes using them are
     * removed, each model image and its atlas entries are removed, and then atlases left with no
     * entries are removed. Layer inputs pointing to the raw image are detached and the raw image
     * itself is removed in every case.
     */
    fun deleteRawImage(guid: CLayeredImageGuid, confirm: Boolean): ACUndoable {
        val set = this.getModelImageGuidsForRawImage(guid)
        val list = this.getArtMeshesUsingImages(set)
        val undo = GroupUndo("deleteRawImage")
        if (set.isNotEmpty() && confirm) {
            undo += this.modelSource.handler.removeObjects(list, null)

            for (modelImageGuid in set) {
                undo += this.textureManager.handler.removeModelImageUndo(modelImageGuid)
                for (atlas in this.textureManager.textureAtlases) {
                    val entry = atlas.modelImages.firstOrNull { it.modelImageGuid == modelImageGuid }
                    if (entry != null) {
                        // The entry is removed here at once. The LambdaUndo holds a lambda that
                        // adds it back and one that removes it again.
                        atlas.removeEntry(entry)
                        undo += LambdaUndo(
                            Messages.translate("CUB3-2712"), atlas, { it.addEntry(entry) }
                        ) { it.removeEntry(entry) }
                    }
                }
            }

            // Iterates over a copy, because removeTextureAtlasUndo removes atlases from
            // textureAtlases while the loop runs. The emptiness check only sees entries removed by
            // the loop above because it runs after that loop.
            for (atlas in this.textureManager.textureAtlases.toList()) {
                if (atlas.modelImages.isEmpty()) {
                    undo += this.textureManager.handler.removeTextureAtlasUndo(atlas)
                }
            }
        }

        // Runs even when confirm is false, so inputs are detached whether or not the dependent
        // model images were removed.
        for (modelImage in this.textureManager.allModelImages) {
            val selectorMap = modelImage.inputFilterEnv.layerInputData
            if (selectorMap != null) {
                if (selectorMap.get(guid) != null) {
                    undo += UndoAddOrRemove_LayerInput(selectorMap, guid, null, false).forceRedo() as ACUndoable
                }
            }
        }

        // Requires the raw image to still be registered; the !! throws otherwise.
        val rawImage = this.textureManager.getRawImage(guid)!!
        undo += UndoAddOrRemove_RawImage(this.modelSource, rawImage.image, -1, false).forceRedo() as ACUndoable
        return undo
    }

    /**
     * Collects deleteRawImageLayers for each guid into one group. The raw image entries themselves
     * are not removed here.
     */
    fun deleteRawImages(guids: List<CLayeredImageGuid>): ACUndoable? {
        val undo = GroupUndo("Delete RawImages")

        for (guid in guids) {
            undo += this.deleteRawImageLayers(guid)
        }

        return undo
    }

    /**
     * Collects the CLayer entries of the matching raw image that the texture manager reports as
     * unused. It then detaches their inputs from model images whose current image is a different
     * raw image, and finally removes those layers from their parent groups.
     */
    fun deleteRawImageLayers(guid: CLayeredImageGuid): ACUndoable? {
        this.getArtMeshesUsingImages(this.getModelImageGuidsForRawImage(guid))
        val undo = GroupUndo("deleteRawImage")
        val layers = ArrayList<CLayer>()
        for (wrapper in this.textureManager.rawImages) {
            if (wrapper.image.guid != guid) {
                continue
            }

            // Only CLayer entries are collected; layer groups are not. Layers that isUsingLayer
            // reports as in use are kept.
            for (entry in wrapper.image.layerIterable()) {
                if (entry is CLayer) {
                    if (!this.textureManager.isUsingLayer(entry)) {
                        layers.add(entry)
                    }
                }
            }
        }

        for (layer in layers) {
            for (image in this.textureManager.allModelImages) {
                val selectorMap = image.inputFilterEnv.layerInputData
                if (selectorMap != null) {
                    // Model images without a current image guid are skipped for this layer.
                    val currentImageGuid = image.inputFilterEnv.currentImageGuid ?: continue
                    if (selectorMap.isConnected(layer) && currentImageGuid != layer.layeredImage.guid) {
                        // Removes the whole input entry keyed by the layer's raw image guid, not
                        // only this layer. The same guid can be hit again for a later layer if the
                        // map still holds it.
                        undo += UndoAddOrRemove_LayerInput(selectorMap, layer.layeredImage.guid, isAdd = false).forceRedo() as ACUndoable
                    }
                }
            }
        }

        // Runs after all inputs are detached. A layer with no parent group is left where it is.
        for (layer in layers) {
            val parent = layer.group
            if (parent != null) {
                undo += parent.handler.removeLayerEntry(parent, layer)
            }
        }

        // Relinking after every undo and redo keeps linkedRawImageGuids in step with the inputs
        // that were restored or removed.
        undo.addUndoRedoListener { this.relinkLinkedRawImages() }
        return undo
    }

    /**
     * Gathers, for each guid, the empty-group removals from collectEmptyLayerGroupUndo into one
     * group.
     */
    fun deleteEmptyLayerGroups(guids: List<CLayeredImageGuid>): ACUndoable? {
        val undo = GroupUndo("Delete Empty Layer Groups")

        for (guid in guids) {
            undo += this.collectEmptyLayerGroupUndo(guid)
        }

        return undo
    }

    /**
     * Uses the first raw image with this guid and prunes empty layer groups below its root layer.
     * Returns null and logs an error when no raw image matches.
     */
    fun collectEmptyLayerGroupUndo(guid: CLayeredImageGuid): ACUndoable? {
        val undo = GroupUndo("deleteRawImage")
        val image = this.textureManager.rawImages.firstOrNull { it.image.guid == guid }?.image
        if (image != null) {
            removeEmptyLayerGroups(undo, image.rootLayer)
            return undo
        } else {
            AppLogger.error("raw image not found")
            return null
        }
    }

    /**
     * Meshes that have no texture input extension, no model image input or no model image guid
     * never match.
     */
    fun getArtMeshesUsingImages(set: Set<CModelImageGuid>): List<CArtMeshSource> {
        return this.modelSource.allArtMeshes.filter {
            val v = it.textureInputExtension?.modelImageInput?.modelImageGuid
            if (v != null) {
                set.contains(v)
            } else false
        }
    }

    /**
     * Keys are model image guids and values are the art meshes and art paths (through their brush)
     * that use them. A guid that nothing uses is absent from the map rather than mapped to an
     * empty set.
     */
    fun getImageUsageMap(): HashMap<CModelImageGuid, HashSet<ACDrawableSource>> {
        val map = HashMap<CModelImageGuid, HashSet<ACDrawableSource>>()
        for (mesh in this.modelSource.allArtMeshes) {
            val guid = mesh.textureInputExtension?.modelImageInput?.modelImageGuid
            if (guid != null) {
                val set = map.getOrPut(guid) { HashSet() }
                set.add(mesh)
            }
        }

        for (path in this.modelSource.allArtPaths) {
            val guid = path.brush?.modelImageInput?.modelImageGuid
            if (guid != null) {
                val set = map.getOrPut(guid) { HashSet() }
                set.add(path)
            }
        }

        return map
    }

    /**
     * Like getImageUsageMap but counts art meshes only; art paths are not included.
     */
    fun getArtMeshUsageMap(): HashMap<CModelImageGuid, HashSet<ACDrawableSource>> {
        val map = HashMap<CModelImageGuid, HashSet<ACDrawableSource>>()
        for (mesh in this.modelSource.allArtMeshes) {
            val guid = mesh.textureInputExtension?.modelImageInput?.modelImageGuid
            if (guid != null) {
                val set = map.getOrPut(guid) { HashSet() }
                set.add(mesh)
            }
        }

        return map
    }

    /**
     * Maps each model image guid to the atlases that hold an entry for it. Entries without a guid
     * are skipped, and the HashSet lists each atlas once per guid.
     */
    fun getAtlasUsageMap(): HashMap<CModelImageGuid, HashSet<CTextureAtlas>> {
        val map = HashMap<CModelImageGuid, HashSet<CTextureAtlas>>()
        for (atlas in this.modelSource.textureManager.textureAtlases) {
            for (entry in atlas.modelImages) {
                val guid = entry.modelImageGuid
                if (guid != null) {
                    val set = map.getOrPut(guid) { HashSet() }
                    set.add(atlas)
                }
            }
        }

        return map
    }

    /**
     * Searches model images across all groups and keeps those whose current image equals this raw
     * image guid; images without a current image guid never match.
     */
    fun getModelImageGuidsForRawImage(guid: CLayeredImageGuid): HashSet<CModelImageGuid> {
        return this.textureManager.modelImageGroups.flatMap { it.modelImages }.filter {
            it.inputFilterEnv.hasCurrentImageGuid
                    && it.inputFilterEnv.currentImageGuid == guid
        }.mapTo(HashSet()) { it.guid }
    }

    /**
     * Matches a model image when any input list, under any raw image key, holds this layer. The ==
     * true comparison counts a missing input map as no match.
     */
    fun getModelImageGuidsForLayer(layer: CLayer): HashSet<CModelImageGuid> {
        return this.textureManager.modelImageGroups.flatMap { it.modelImages }.filter {
            it.inputFilterEnv.hasCurrentImageGuid
                    && it.inputFilterEnv.layerInputData?.imageToLayerInput?.values?.flatten()?.any { it.layer == layer } == true
        }.mapTo(HashSet()) { it.guid }
    }

    /**
     * Returns only the model images of these groups that filterUnusedModelImages keeps, meaning
     * those that nothing uses.
     */
    fun getModelImagesIn(groups: List<CModelImageGroup>): List<CModelImage> {
        val list = groups.flatMap { it.modelImages }
        return this.filterUnusedModelImages(list)
    }

    fun getUnusedModelImages(): List<CModelImage> {
        return this.getModelImagesIn(this.modelSource.textureManager.modelImageGroups)
    }

    /**
     * Both usage maps are built once per call and shared by all checks. An image counts as used if
     * an art mesh or an atlas entry refers to it, or if the art path brush settings use it. For
     * example, an image placed only in an atlas is dropped from the result.
     */
    fun filterUnusedModelImages(list: List<CModelImage>): List<CModelImage> {
        val imageMapArtMeshes = this.modelSource.textureManager.handler.getArtMeshUsageMap()
        val atlasMap = this.modelSource.textureManager.handler.getAtlasUsageMap()
        return list.filter {
            val res = isModelImageInUse(imageMapArtMeshes, atlasMap, this, it.guid)
            !res
        }
    }

    /**
     * For each group, every model image with layer input data gets linkedRawImageGuids replaced by
     * that data's keys, and the union over the group becomes the group's linked list. Images
     * without layer input data keep their old set and add nothing to the union.
     */
    fun relinkLinkedRawImages() {
        try {
            for (group in this.textureManager.modelImageGroups) {
                val set = HashSet<CLayeredImageGuid>()

                for (image in group.modelImages) {
                    val layerInputData = image.inputFilterEnv.layerInputData ?: continue

                    val res = layerInputData.imageToLayerInput
                    val keys = res.keys
                    // Clears and refills the set so guids whose inputs were removed stop being
                    // linked.
                    image.linkedRawImageGuids.clear()
                    image.linkedRawImageGuids.addAll(keys.toSet())
                    set.addAll(image.linkedRawImageGuids)
                }

                group.resetLinkedLayeredImageList(set.toList())
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * When enabled, the atlas entry pass runs through SwingTaskRunner.runSynchronously with the
     * callback it supplies. Otherwise it runs directly with ActionCallback.wrap(null).
     */
    fun updateRawImageListener(enabled: Boolean) {
        if (enabled) {
            SwingTaskRunner.runSynchronously {
                addAtlasEntries(this, it)
            }
        } else {
            addAtlasEntries(this, ActionCallback.wrap(null))
        }
    }

    /**
     * Only works in the main modeling edit mode; otherwise it logs and returns. Generation, the
     * atlas entry pass and the view refresh all happen inside a single edit.
     */
    fun generateRawImages(ctrl: CEAppCtrl, document: CModelingDocument) {
        val editMode = document.editMode_modeling as? CModelingEditMode_Main
        if (editMode == null) {
            AppLogger.error("not modeling mode")
            return
        }

        this.generateRawImagesFor(ctrl, document, document.modelSource.allArtMeshes, editMode.beginEdit("Generate Raw Image"))
        document.modelSource.textureManager.handler.updateRawImageListener(false)
        editMode.endEdit { ctrl.refreshViews() }
    }

    /**
     * Groups the meshes by atlas, keeping only atlases whose lockCachedAtlasImage is set. If none
     * remain, an information message is shown. Otherwise one canvas-sized layered image and one
     * model image group linked to it are created, and each atlas then adds one layer and one model
     * image.
     */
    fun generateRawImagesFor(ctrl: CEAppCtrl, document: CModelingDocument, list: List<CArtMeshSource>, undo: GroupUndo) {
        val modelImageMap = HashMap<CTextureAtlas, CModelImage>()
        // Meshes with no atlas are dropped because a null atlas falls back to false.
        val dataList = list.map { Local_ArtMeshAndAtlasData(it) }
            .filter { it.atlas?.lockCachedAtlasImage ?: false }
        // LinkedHashMap keeps atlases in the order first met, so their layers are added to the
        // image in that order.
        val map = LinkedHashMap<CTextureAtlas, MutableList<Local_ArtMeshAndAtlasData>>()

        for (artMeshAndAtlasData in dataList) {
            // Cannot be null here, since the filter above dropped meshes without an atlas.
            var list2 = map[artMeshAndAtlasData.atlas!!]
            if (list2 == null) {
                list2 = mutableListOf()
                map[artMeshAndAtlasData.atlas!!] = list2
            }

            list2.add(artMeshAndAtlasData)
        }

        if (map.isEmpty()) {
            UUOption.showInformationOnFrame(
                Messages.translate("CUB3-1989")
            )
        } else {
            // The new group and raw image are added directly, not through undo objects. Only the
            // model image additions and mesh rebinding below are recorded in undo.
            this.modelSource.textureManager.changeModelTextureInput_toAtlas()
            val image = CLayeredImage(Messages.translate("CUB3-1990"))
            image.width = this.modelSource.canvas.pixelWidth
            image.height = this.modelSource.canvas.pixelHeight
            val modelImageGroup = CModelImageGroup.create(Messages.translate("CUB3-1991"), image.guid)
            this.modelSource.textureManager.addModelImageGroup(modelImageGroup)
            this.modelSource.textureManager.addRawImage(LayeredImageWrapper(image, -1L, -1L, false))
            map.forEach { atlas, atlasDataList ->
                rawImageGenerationStep(
                    image,
                    modelImageMap,
                    this,
                    modelImageGroup,
                    undo,
                    atlas,
                    atlasDataList
                )
            }
        }
    }

    /**
     * Adds the atlas now and returns the applied undo.
     */
    fun addTextureAtlasUndo(atlas: CTextureAtlas, insertIndex: Int = -1): ACUndoable {
        val undo = UndoAddOrRemove_TextureAtlas(modelSource, atlas, insertIndex, true)
        undo.forceRedo()
        return undo
    }

    /**
     * remove() records the atlas's index first, so undo reinserts it at the same place.
     */
    fun removeTextureAtlasUndo(atlas: CTextureAtlas): ACUndoable {
        val undo = UndoAddOrRemove_TextureAtlas(modelSource, atlas, -1, false)
        undo.forceRedo()
        return undo
    }

    /**
     * Rebinds every art mesh first, then every art path, through TextureInputUtil.
     */
    fun refreshTextureReferences() {
        for (source in this.modelSource.allArtMeshes) {
            TextureInputUtil.refreshArtMeshReference(source, this.modelSource)
        }

        for (source in this.modelSource.allArtPaths) {
            TextureInputUtil.refreshArtPathReference(source, this.modelSource)
        }
    }

    /** 変更があって、まだモデルに反映していないとき true */
    var dirty: Boolean = false

    /** モデル画像ごとの、それを貼る描画オブジェクト */
    fun collectModelImageUsers(): HashMap<CModelImageGuid, HashSet<ACDrawableSource>> = getArtMeshUsageMap()

    /** レイヤー画像 [guid] を入力にしているモデル画像 */
    fun findRelatedImages(guid: CLayeredImageGuid): Set<CModelImageGuid> =
        textureManager.allModelImages.filter {
            // Matches a model image whose current image is this guid, or whose layer input map has
            // an entry for it. This is wider than getModelImageGuidsForRawImage, which checks the
            // current image only.
            it.inputFilterEnv.currentImageGuid == guid || it.inputFilterEnv.layerInputData?.get(guid) != null
        }.mapTo(HashSet()) { it.guid }

    /** モデル画像 [guid] と、アトラスのその配置を消す（実行済みの Undo） */
    fun createRemoveCommand(guid: CModelImageGuid): ACUndoable {
        // Atlas entries are removed first, then the model image if it still exists. For an unknown
        // guid the result holds only the atlas entry removals, or nothing at all.
        val undo = GroupUndo("Remove Model Image")
        for (atlas in textureManager.textureAtlases) {
            // Removes only the first matching entry in each atlas.
            val entry = atlas.modelImages.firstOrNull { it.modelImageGuid == guid } ?: continue
            atlas.removeEntry(entry)
            undo += LambdaUndo(Messages.translate("CUB3-2712"), atlas, { it.addEntry(entry) }) { it.removeEntry(entry) }
        }
        // The existence check keeps removeModelImageUndo's !! from throwing.
        if (textureManager.getModelImage(guid) != null) {
            undo += removeModelImageUndo(guid)
        }
        return undo
    }

    /** [image] の、レイヤー画像 [guid] のレイヤーの入力を外す（実行済みの Undo） */
    fun createRemoveLayerCommand(image: CModelImage, guid: CLayeredImageGuid): ACUndoable =
        TextureInputUtil.removeLayerInput(image, guid) ?: GroupUndo("Remove Layer Input")

    /** [images] を [group]（モデルに無ければ加える）に加え、入力のレイヤー画像のうちモデルに無いものも加える */
    fun addModelImages(group: CModelImageGroup, images: List<CModelImage>, rawImages: Map<CLayeredImageGuid, LayeredImageWrapper>): ACUndoable {
        val undo = GroupUndo("Add Model Images")
        // Matches by identity. If this exact group is not in the model, a new group with the same
        // name and linked list is created and added, and the images go into it instead of the
        // given object.
        val dstGroup = textureManager.modelImageGroups.firstOrNull { it === group }
            ?: CModelImageGroup(group.groupName).also {
                it.resetLinkedLayeredImageList(group.linkedLayeredImageGuids)
                undo += addModelImageGroupUndo(it)
            }
        for (image in images) {
            // Needed raw images are the linked guids plus the current image. Each is added only if
            // the manager lacks it and rawImages has it. For example, with links A and B, current
            // image C, the manager holding A and the map holding only B, only B is added.
            for (rawGuid in image.linkedRawImageGuids + listOfNotNull(image.inputFilterEnv.currentImageGuid)) {
                if (textureManager.getRawImage(rawGuid) == null) {
                    rawImages[rawGuid]?.let { undo += addRawImageUndo(it) }
                }
            }
            undo += addModelImageUndo(dstGroup, image)
            image.reset()
        }
        // Runs directly after the adds and is not part of the returned undo.
        relinkLinkedRawImages()
        return undo
    }

    fun addTextureAtlas(atlas: CTextureAtlas): ACUndoable = addTextureAtlasUndo(atlas)

    /** すべてのアトラスを描き直す */
    fun rebuildAtlases() {
        // Each atlas is set up against the model source before its texture is updated.
        for (atlas in textureManager.textureAtlases) {
            atlas.setup(modelSource)
            atlas.updateTexture(true, false, null)
        }
    }

    /** テクスチャが変わったことを知らせる（[immediately] ならすぐにモデルに反映する） */
    fun notifyUpdated(immediately: Boolean) {
        // Marks the change. Unless immediately is true, it stays pending until flushPendingChanges
        // or refresh.
        dirty = true
        if (immediately) refresh()
    }

    /** 変更を反映する: つながりを結び直し、テクスチャを貼り直す */
    fun refresh() {
        // dirty is cleared only after all three steps return, so an exception leaves it true and a
        // later flush retries.
        relinkLinkedRawImages()
        textureManager.reinitModelTextureInput()
        refreshTextureReferences()
        dirty = false
    }

    /** 反映していない変更があれば反映する */
    fun flushPendingChanges() {
        // Does nothing when no change is pending.
        if (dirty) refresh()
    }

    /** アイコンを作り直させる */
    fun updateIcons() {
        // Resets every model image and then clears the model source's icon cache.
        textureManager.allModelImages.forEach { it.reset() }
        modelSource.clearIconCache()
    }

    /** テクスチャの変更をまとめて反映する（メニューの操作） */
    fun handle(ctrl: CEAppCtrl, document: CModelingDocument) {
        // Applies pending changes, reruns the atlas entry pass with a null-wrapped callback, then
        // updates the model instances.
        refresh()
        updateRawImageListener(false)
        document.modelSource.updateModelInstances()
    }

    /**
     * An inner class so the atlas lookup can use the enclosing handler's textureManager. atlas is
     * null when the mesh has no model image input or guid, or when no atlas is found for it.
     */
    inner class Local_ArtMeshAndAtlasData(val artMesh: CArtMeshSource) {
        val atlas: CTextureAtlas? = artMesh.textureInputExtension?.modelImageInput?.modelImageGuid?.let { textureManager.getAtlasForModelImageGuid(it) }
    }

    /**
     * Undo entry for one model image in one group. remove() saves the image's current index before
     * removing it, so a later add reinserts it there; if the image is absent, indexOf gives -1.
     */
    class UndoAddOrRemove_ModelImage(
        modelImageGroup: CModelImageGroup, modelImage: CModelImage, insertIndex: Int, isAdd: Boolean
    ) : Undo_AddOrRemove<CModelImageGroup>(modelImageGroup, insertIndex, isAdd) {
        val modelImage: CModelImage

        init {
            this.modelImage = modelImage
        }

        override fun add() {
            (this.ownerObject as CModelImageGroup).addModelImage(this.modelImage, this.insertIndex)
        }

        override fun remove() {
            this.insertIndex = (this.ownerObject as CModelImageGroup).modelImages.indexOf(this.modelImage)
            (this.ownerObject as CModelImageGroup).removeModelImage(this.modelImage)
        }
    }

    /**
     * Undo entry for one raw image key in a layer selector map. remove() saves the key's inputs
     * before deleting them. add() needs layers to be non-null, which holds after a remove or when
     * they were supplied.
     */
    class UndoAddOrRemove_LayerInput(
        layerSelectorMap: CLayerSelectorMap,
        layeredImageGuid: CLayeredImageGuid,
        var layers: List<CLayerInputData>? = null,
        isAdd: Boolean
    ) : Undo_AddOrRemove<CLayerSelectorMap>(layerSelectorMap, -1, isAdd) {

        val layeredImageGuid: CLayeredImageGuid

        init {
            this.layeredImageGuid = layeredImageGuid
        }

        override fun add() {
            this.ownerObject!!.put(layeredImageGuid, this.layers!!)
        }

        override fun remove() {
            this.layers = this.ownerObject!!.get(layeredImageGuid)
            this.ownerObject!!.remove(layeredImageGuid)
        }
    }

    /**
     * Undo entry for a model image group in the texture manager, keeping its index across remove
     * and re-add.
     */
    class UndoAddOrRemove_ModelImageGroup(
        modelSource: CModelSource, modelImageGroup: CModelImageGroup, insertIndex: Int, isAdd: Boolean
    ) : Undo_AddOrRemove<CModelSource>(modelSource, insertIndex, isAdd) {
        val modelImageGroup: CModelImageGroup

        init {
            this.modelImageGroup = modelImageGroup
        }

        override fun add() {
            (this.ownerObject as CModelSource).textureManager.addModelImageGroup(this.modelImageGroup, this.insertIndex)
        }

        override fun remove() {
            this.insertIndex = (this.ownerObject as CModelSource).textureManager.modelImageGroups.indexOf(this.modelImageGroup)
            (this.ownerObject as CModelSource).textureManager.removeModelImageGroup(this.modelImageGroup)
        }
    }

    /**
     * The index is found by matching the raw image guid, not object identity, and indexOfFirst
     * gives -1 when nothing matches.
     */
    class UndoAddOrRemove_RawImage(
        modelSource: CModelSource, rawImage: CLayeredImage, insertIndex: Int, isAdd: Boolean
    ) : Undo_AddOrRemove<CModelSource>(modelSource, insertIndex, isAdd) {
        val rawImage: CLayeredImage

        init {
            this.rawImage = rawImage
        }

        override fun add() {
            (this.ownerObject as CModelSource).textureManager.addRawImage(this.rawImage, this.insertIndex)
        }

        override fun remove() {
            this.insertIndex = (this.ownerObject as CModelSource).textureManager.rawImages.indexOfFirst { it.image.guid == rawImage.guid }
            (this.ownerObject as CModelSource).textureManager.removeRawImage(this.rawImage)
        }
    }

    /**
     * Same as UndoAddOrRemove_RawImage but re-adds the wrapper, so whatever it carries besides the
     * image goes back too.
     */
    class UndoAddOrRemove_RawImageWrapper(
        modelSource: CModelSource, rawImageWrapper: LayeredImageWrapper, insertIndex: Int, isAdd: Boolean
    ) : Undo_AddOrRemove<CModelSource>(modelSource, insertIndex, isAdd) {
        val rawImageWrapper: LayeredImageWrapper

        init {
            this.rawImageWrapper = rawImageWrapper
        }

        override fun add() {
            (this.ownerObject as CModelSource).textureManager.addRawImage(this.rawImageWrapper, this.insertIndex)
        }

        override fun remove() {
            this.insertIndex = (this.ownerObject as CModelSource).textureManager.rawImages.indexOfFirst { it.image.guid == rawImageWrapper.image.guid }
            (this.ownerObject as CModelSource).textureManager.removeRawImage(this.rawImageWrapper)
        }
    }

    /**
     * The owner object is the model image, but add and remove act on the given layerInputData.
     * remove() requires an existing entry for rawImageGuid, or the !! throws.
     */
    class UndoAddOrRemove_CModelImageInput(
        modelImage: CModelImage,
        rawImageGuid: CLayeredImageGuid,
        var inputDataList: List<CLayerInputData>? = null,
        layerInputData: CLayerSelectorMap,
        isAdd: Boolean
    ) : Undo_AddOrRemove<CModelImage>(modelImage, -1, isAdd) {
        val modelImage: CModelImage
        val rawImageGuid: CLayeredImageGuid
        val layerInputData: CLayerSelectorMap

        init {
            this.modelImage = modelImage
            this.rawImageGuid = rawImageGuid
            this.layerInputData = layerInputData
        }

        override fun add() {
            this.layerInputData.put(this.rawImageGuid, this.inputDataList!!)
        }

        override fun remove() {
            this.inputDataList = this.layerInputData.get(this.rawImageGuid)!!
            this.layerInputData.remove(this.rawImageGuid)
        }
    }

    /**
     * Undo entry for a texture atlas, keeping its index across remove and re-add.
     */
    class UndoAddOrRemove_TextureAtlas(
        modelSource: CModelSource, textureAtlas: CTextureAtlas, insertIndex: Int, isAdd: Boolean
    ) : Undo_AddOrRemove<CModelSource>(modelSource, insertIndex, isAdd) {
        val textureAtlas: CTextureAtlas

        init {
            this.textureAtlas = textureAtlas
        }

        override fun add() {
            (this.ownerObject as CModelSource).textureManager.addTextureAtlas(this.textureAtlas, this.insertIndex)
        }

        override fun remove() {
            this.insertIndex = (this.ownerObject as CModelSource).textureManager.textureAtlases.indexOf(this.textureAtlas)
            (this.ownerObject as CModelSource).textureManager.removeTextureAtlas(this.textureAtlas)
        }
    }

    companion object {
        /**
         * アトラス [atlas] の画像から、その上の [list] のアートメッシュの領域をキャンバスの位置に描き戻した
         * レイヤーを [image] に作り、そのレイヤーのモデル画像（アトラスごとにひとつ）に各メッシュを結び直す。
         */
        private fun rawImageGenerationStep(
            image: CLayeredImage,
            modelImageMap: HashMap<CTextureAtlas, CModelImage>,
            handler: TextureManagerHandler,
            group: CModelImageGroup,
            undo: GroupUndo,
            atlas: CTextureAtlas,
            list: List<Local_ArtMeshAndAtlasData>
        ) {
            // Without a cached atlas image, this atlas gets no layer and no model image.
            val atlasImage = atlas.cachedAtlasImage?.image?.getJBufferedImage() ?: return
            // Both sides are at least 1, so a zero canvas size still gives a 1×1 buffer.
            val canvasImage = CWritableImage(maxOf(image.width, 1), maxOf(image.height, 1))
            val g = canvasImage.getJBufferedImage().createGraphics()
            for (data in list) {
                val entry = data.artMesh.textureInputExtension?.modelImageInput?.modelImageGuid?.let { atlas.findEntry(it) } ?: continue
                val modelImage = entry.modelImageOrNull ?: continue
                // The drawing chain maps atlas pixels into the model image's local space with the
                // inverse placement transform, clips to the model image rectangle, and then places
                // the result on the canvas. Entries whose transform cannot be inverted are
                // skipped.
                val atlasToModelImage = entry.calcModelImageLocalToAtlasTransform().createInverseSafeSize() ?: continue
                // Each mesh draws on its own copy of the graphics, so transforms and clips do not
                // build up from one mesh to the next.
                val g2 = g.create() as java.awt.Graphics2D
                g2.transform(modelImage.localToCanvasTransform)
                g2.clip(java.awt.Rectangle(0, 0, modelImage.width, modelImage.height))
                g2.transform(atlasToModelImage)
                g2.drawImage(atlasImage, 0, 0, null)
                g2.dispose()
            }
            g.dispose()
            // The layer is named after the atlas and placed at 0,0 on the raw image.
            val layer = CLayer(image, atlas.name, CImageResource(canvasImage), 0, 0)
            image.rootLayer.addChild(layer)
            // There is one model image per atlas. It is created and added to the group, with undo,
            // only the first time that atlas is seen.
            val modelImage = modelImageMap.getOrPut(atlas) {
                CModelImage.createFromLayers(atlas.name, image, listOf(layer), CAffine()).also {
                    undo += handler.addModelImageUndo(group, it)
                }
            }
            for (data in list) {
                val input = data.artMesh.textureInputExtension?.modelImageInput ?: continue
                val oldGuid = input.modelImageGuid
                val newGuid = modelImage.guid
                // Undo puts back the old guid and clears the cached model image. Redo points the
                // input at the new model image and is applied now by forceRedo before the mesh is
                // rebound.
                undo += LambdaUndo("Generate Raw Image", input, { it.modelImageGuid = oldGuid; it._modelImage = null }) {
                    it.replaceModelInput(newGuid)
                }.also { it.forceRedo() }
                TextureInputUtil.bindArtMesh(data.artMesh, handler.modelSource, false)
            }
        }

        /**
         * Recurses into child groups first, so whether a group is empty is judged after its own
         * subgroups are handled. Iterates a copy because removals change children. The group
         * passed in is never removed by this call.
         */
        private fun removeEmptyLayerGroups(undo: GroupUndo, group: CLayerGroup) {
            for (entry in group.children.toList()) {
                if (entry is CLayerGroup) {
                    removeEmptyLayerGroups(undo, entry)
                    if (entry.children.isEmpty()) {
                        undo += group.handler.removeLayerEntry(group, entry)
                    }
                }
            }
        }

        private fun isModelImageUsed(
            arrayMap: HashMap<CModelImageGuid, HashSet<ACDrawableSource>>,
            map: HashMap<CModelImageGuid, HashSet<CTextureAtlas>>,
            guid: CModelImageGuid
        ): Boolean {
            // A guid counts as used if any drawable or any atlas refers to it; a missing key
            // counts as zero.
            return (arrayMap[guid]?.size ?: 0) > 0 || (map[guid]?.size ?: 0) > 0
        }

        private fun isUsedByArtPathBrush(handler: TextureManagerHandler, guid: CModelImageGuid): Boolean {
            // Checks the art path brush settings, which the mesh usage map does not cover.
            return handler.modelSource.artPathBrushesSetting.isUsedModelImage(guid)
        }

        private fun isModelImageInUse(
            arrayMap: HashMap<CModelImageGuid, HashSet<ACDrawableSource>>,
            map: HashMap<CModelImageGuid, HashSet<CTextureAtlas>>,
            base: TextureManagerHandler,
            guid: CModelImageGuid
        ): Boolean {
            // Either source of use is enough to keep the model image.
            return isModelImageUsed(arrayMap, map, guid) || isUsedByArtPathBrush(base, guid)
        }

        /**
         * Starts a task sized to the atlas count and runs one quiet step of weight 1 with an
         * AtlasEntryTask per atlas.
         */
        private fun addAtlasEntries(handler: TextureManagerHandler, action: ActionCallback) {
            val list = handler.textureManager.textureAtlases
            action.runTask(list.size, Messages.translate("CUB3-1695"), false) {
                for (element in list) {
                    it.runTaskQuietly(1, AtlasEntryTask(element, it))
                }
            }
        }
    }
}
