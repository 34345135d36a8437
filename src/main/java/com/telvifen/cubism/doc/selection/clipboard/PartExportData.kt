/*
 * Builds and pastes a clipboard snapshot of model objects. buildExportData deep-copies the
 * selected objects in model order together with their model images, raw images, atlases, brushes
 * and bound parameters, and records parent deformers that lie outside the selection.
 * pasteExportData then writes that snapshot into the current model in a fixed order. Brushes are
 * restored first, and deformer targets and parent parts are matched by the original GUIDs. IDs,
 * GUIDs, names and cross-references are then remapped through an IdRemapper, parameters are
 * merged, objects and images are placed, and a wrapping rotation deformer may be created. Every
 * structural change is added to the one GroupUndo returned by beginEdit.
 */
package com.telvifen.cubism.doc.selection.clipboard

import com.telvifen.app.EditSupport
import com.telvifen.core.CopyParam
import com.telvifen.core.id.Id
import com.telvifen.core.id.IdManager
import com.telvifen.cubism.DefaultIds
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.affecter.ACAffecterSource
import com.telvifen.cubism.doc.model.affecter.glue.CGlueSource
import com.telvifen.cubism.doc.model.alias.CAliasSource
import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.cubism.doc.model.deformer.RotationDeformerFactory
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerSource
import com.telvifen.cubism.doc.model.drawable.ACDrawableSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathPointToArtMeshExtension
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathSource
import com.telvifen.cubism.doc.model.drawable.artPath.Line.CArtPathBrush
import com.telvifen.cubism.doc.model.extension.controller.CControllerExtension
import com.telvifen.cubism.doc.model.extension.textureInput.CTextureInputExtension
import com.telvifen.cubism.doc.model.extension.textureInput.CTextureInput_ModelImage
import com.telvifen.cubism.doc.model.extension.textureInput.CTextureInput_TextureAtlasRegion
import com.telvifen.cubism.doc.model.id.CAffecterId
import com.telvifen.cubism.doc.model.id.CAliasId
import com.telvifen.cubism.doc.model.id.CArtPathBrushId
import com.telvifen.cubism.doc.model.id.CDeformerId
import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.cubism.doc.model.id.CParameterControllableId
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.id.CPartId
import com.telvifen.cubism.doc.model.interpolator.extendedInterpolation.CExtendedInterpolationExtension
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetParameterUtils
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.param.group.CParameterGroup
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.model.texture.ArtMeshTextureRebinder
import com.telvifen.cubism.doc.model.texture.LayeredImageWrapper
import com.telvifen.cubism.doc.model.texture.modelImage.CModelImage
import com.telvifen.cubism.doc.model.texture.modelImage.CModelImageGroup
import com.telvifen.cubism.doc.model.texture.textureAtlas.CTextureAtlas
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.graphics3d.texture.GTexture2D
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CAffecterGuid
import com.telvifen.type.CAliasGuid
import com.telvifen.type.CArrayList
import com.telvifen.type.CArtPathPointGuid
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CDrawableGuid
import com.telvifen.type.CLayeredImageGuid
import com.telvifen.type.CModelImageGuid
import com.telvifen.type.CParameterControllableGuid
import com.telvifen.type.CParameterGuid
import com.telvifen.type.CPartGuid
import com.telvifen.type.CTextureAtlasGuid
import com.telvifen.type.CollectionUtil
import com.telvifen.type.FileContentInstanceGuid
import com.telvifen.type.Guid
import com.telvifen.undo.GroupUndo
import com.telvifen.util.DebugUtil
import com.telvifen.util.MathUtil
import com.telvifen.util.NameUtils
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads
import com.telvifen.util.log.AppLogger
import app.text.Messages
import unnamed.ArtPathBrushManager
import unnamed.Editor_ArtPathBrush

/**
 *　パーツ出力データ
 *
 * @properties fileContentInstanceGuid このパーツのコピー元のモデルのモデルインスタンスguid
 */
@SerializableClass
class PartExportData(fileContentInstanceGuid: FileContentInstanceGuid = FileContentInstanceGuid.EMPTY, @property:Serialize val isCut: Boolean = false) : ACClipboardData {

    /**
     * GUID of the model instance the data was copied from. placeCopiedObjects compares it with the
     * destination document's GUID to decide whether art meshes can simply be rebound to existing
     * textures. It can only be set inside the class.
     */
    @Serialize
    var fileContentInstanceGuid: FileContentInstanceGuid = fileContentInstanceGuid
        private set

    /** デバッグ用・貼り付けデータが2回使用された場合に不具合が起こる可能性があるので対策 */
    @DontSerialize
    var consumedFlag_forDebug = false

    /** コピー対象の全オブジェクト */
    @Serialize val copyObjects = CArrayList<ACParameterControllableSource>()
    /** コピー対象が持つのパラメータ */
    @Serialize val parametersInCopiedObjects = CArrayList<CParameterSource>()
    /** コピー対象のデフォーマーが外部を参照していた場合に参照されているデフォーマー */
    @Serialize val targetDeformers = CArrayList<ACDeformerSource>()
    /** コピー対象が外部を参照していた場合に参照されている外部デフォーマーのパラメータ */
    @Serialize val parametersInTargetDeformers = CArrayList<CParameterSource>()

    /**
     * Concatenation of both parameter lists, built anew on each read. Both lists are filled from
     * sets, and the target-deformer list is stored minus the copied-object parameters, so no
     * parameter appears twice.
     */
    @DontSerialize
    val allParameters: List<CParameterSource>
        get() = parametersInCopiedObjects + parametersInTargetDeformers

    /** 結合パラメータの変換テーブル */
    @Serialize val parameterCombineTable = HashMap<Guid, CParameterId>()
    /** コピー対象が持っているモデルイメージ */
    @Serialize val modelImages = HashMap<CModelImageGuid, CModelImage>()
    /** コピー対象が使っている生の画像 */
    @Serialize val rawImages = HashMap<CLayeredImageGuid, LayeredImageWrapper>()
    /** アトラス情報用 */
    @Serialize val textureAtlases = LinkedHashMap<CTextureAtlasGuid, CTextureAtlas>()
    /** Brushデータ */
    @Serialize val brushExportDatas = CArrayList<CArtPathBrush.BrushExportData>()

    /**
     * Reverse of the old-to-new map, filled together with it by replaceModelImageGuid. Neither map
     * is serialized, so both only describe GUID replacements made while the current paste runs.
     */
    @DontSerialize
    private val tmp_changedModelImageGuid_NewToOldMap = HashMap<CModelImageGuid, CModelImageGuid>()
    /** 修正前のモデルイメージと現在のモデルイメージの対応を保持。paste に利用する都合上public */
    @DontSerialize
    val tmp_changedModelImageGuid_OldToNewMap = HashMap<CModelImageGuid, CModelImageGuid>()

    /**
     * Moves one model image to a new GUID, a fresh one by default. It records the pair in both
     * lookup maps, re-keys modelImages, sets the image's own guid and redirects copied art meshes
     * that referenced oldGuid. It throws a NullPointerException if oldGuid is not a key of
     * modelImages. placeCopiedObjects calls it when the destination already owns an image with the
     * same GUID.
     */
    fun replaceModelImageGuid(oldGuid: CModelImageGuid, newGuid: CModelImageGuid = CModelImageGuid()) {
        tmp_changedModelImageGuid_NewToOldMap[newGuid] = oldGuid
        tmp_changedModelImageGuid_OldToNewMap[oldGuid] = newGuid

        // The same CModelImage instance is removed and stored again under the new key, so every
        // holder of this instance sees the changed guid.
        val mi = modelImages[oldGuid]!!
        modelImages.remove(oldGuid)
        mi.guid = newGuid
        modelImages[newGuid] = mi

        // コピーオブジェクト側のテクスチャ参照も新しいGUIDに差し替える
        copyObjects.forEach { temp ->
            when(temp){
                is CArtMeshSource -> {
                    // Only meshes whose current model-image input references oldGuid are
                    // redirected to the new GUID. The icon cache is cleared for every art mesh,
                    // matched or not.
                    if(temp.textureInputExtension?.modelImageInput?.modelImageGuid==oldGuid){
                        temp.textureInputExtension?.modelImageInput?.replaceModelInput(mi.guid)
                    }
                    temp.clearIconCache()
                }
                is ACDrawableSource -> {
                    // Drawables that fall past the art-mesh branch are not updated; only a message
                    // with their class name is logged.
                    DebugUtil.logMessage(Messages.text("未対応のデータ型") + temp::class.java.simpleName)
                }
            }
        }
    }

    companion object {

        /**
         * Entry point for copying: creates data stamped with the document's instance GUID and
         * isCut false, then fills it from the given objects.
         */
        fun createExportData(src: CModelingEditMode_Main, source: CModelSource, listIn: List<ACParameterControllableSource>): PartExportData {
            return PartExportData(src.doc.fileContentInstanceGuid, false).buildExportData(source, listIn)
        }

        /**
         * Fills this data from the model in this order: flush texture changes, deep-copy the
         * objects in model order, collect images and brushes from the copies, record outside
         * parent deformers, copy atlases, then gather, sort and pair parameters. The sorted
         * original objects (orderList), not the copies, are used for the parent-deformer and
         * parameter lookups.
         */
        fun PartExportData.buildExportData(source: CModelSource, listIn: List<ACParameterControllableSource>): PartExportData = apply {
            // Pending texture changes are flushed first so that the images and atlases read below
            // match the current state.
            source.textureManager.handler.flushPendingChanges()
            val list = listIn
            val mode = CopyParam.CopyMode.BACKUP
            val copyParam = CopyParam(mode)
            // The ID map is set up on the copy parameter's resolver before any deepCopy call uses
            // it; the resolver is asserted non-null.
            source.setupIdMap(copyParam.getResolver()!!)
            val options = source.handler.createObjectOrderMap()
            val sorter = PartExportDataComparator(options)
            // Objects are sorted by the model's object order map, so copyObjects follows tree
            // order whatever the selection order was. placeCopiedObjects relies on this when it
            // inserts the objects in reverse.
            val orderList = list.sortedWith(sorter)
            for (obj in orderList) {
                // An object whose deep copy throws is only logged and left out, so copyObjects can
                // hold fewer objects than listIn.
                try {
                    val copied = obj.deepCopy(copyParam)
                    copyObjects.add(copied)
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                }
            }
            // Model images of the copies are collected into new CModelImageGroup instances, one
            // per distinct group name.
            val groupNameAndGroupingModelImage = HashMap<String, CModelImageGroup>()
            for (artMesh in copyObjects.filterIsInstance<CArtMeshSource>()) {
                // ArtMeshの画像を差し替え
                val cteImgExtensionSource = artMesh.extensions.firstNotNullOfOrNull { it as? CTextureInputExtension } ?: continue
                val mii = cteImgExtensionSource.textureInputs.firstNotNullOfOrNull { it as? CTextureInput_ModelImage } ?: continue
                // 同じグループ名のモデルイメージはひとつのModelImageGroupにまとめる
                val groupName = mii.modelImage.group.groupName
                val group = groupNameAndGroupingModelImage.getOrPut(groupName) { CModelImageGroup(groupName) }
                group.addModelImage(mii.modelImage)
                // テクスチャアトラスに関するtextureInputを削除
                for (textureAtlasTextureInputData in cteImgExtensionSource.textureInputs.filterIsInstance<CTextureInput_TextureAtlasRegion>()) {
                    cteImgExtensionSource.removeTextureInput(textureAtlasTextureInputData)
                }
                // 明示的にmodelImageを選択する
                cteImgExtensionSource.setCurrentTextureInputData(mii)
                // The model image and each raw image it links are stored by GUID, and a repeated
                // image overwrites the same key. Raw images missing from the texture manager are
                // logged and skipped.
                modelImages[mii.modelImage.guid] = mii.modelImage
                for (rawImageGuid in mii.modelImage.linkedRawImageGuids) {
                    val rawImage = source.textureManager.getRawImage(rawImageGuid)
                    if (rawImage == null) {
                        AppLogger.warn("no raw image : $rawImageGuid")
                        continue
                    }
                    rawImages[rawImage.image.guid] = rawImage
                }
            }

            // Each brush used by a copied art path is exported once: toSet drops repeats, and
            // paths whose brush GUID the settings do not know export nothing.
            run {
                // Brush処理
                val artPaths = copyObjects.filterIsInstance<CArtPathSource>()
                val useBrushList = CArrayList<CArtPathBrush>()
                // 使用しているBrushをリストに
                for (artPath in artPaths) {
                    val brush = source.artPathBrushesSetting.getBrush(artPath.brushGuid)
                    if (brush != null) useBrushList.add(brush)
                }

                // 使用しているBrushを保存
                for (brush in useBrushList.toSet()) {
                    this.brushExportDatas.add(brush.createExportData())
                }
            }

            // 親デフォーマーをリストアップ
            val fromCopiedObjects = orderList.flatMap { orderExport -> orderExport.allParentDeformers.map { parent -> parent.guid } }.toSet()

            // コピー対象に含まれない親デフォーマーを外部のデフォーマーとして記録
            val included = orderList.mapNotNull { (it as? ACDeformerSource)?.guid }.toHashSet()
            // Parent deformers of the selected objects that are not themselves selected become
            // target deformers, resolved in the source model; GUIDs the model cannot resolve are
            // dropped. Example: mesh M targets D1 and D1 targets D2, with M and D1 selected. The
            // parent set is {D1, D2} and included is {D1}, so only D2 is recorded.
            val newTargetDeformers = fromCopiedObjects.filter { deformer -> !included.contains(deformer) }.mapNotNull { guid -> source.getDeformerSource(guid) }
            this.targetDeformers.addAll(newTargetDeformers)

            // Atlases are deep-copied and their cached image is dropped. An atlas is kept only if
            // entries remain after the removeIf filter, and the LinkedHashMap keeps the survivors
            // in source order.
            val atlases = source.textureManager.textureAtlases.map { it.deepCopy() }.mapNotNull { atlas ->
                atlas.modelImages.removeIf { entry -> modelImages.values.find { mi -> mi.guid == entry.modelImageGuid } != null }
                atlas.cachedAtlasImage = null
                atlas.takeIf { it.modelImages.isNotEmpty() }
            }
            this.textureAtlases.putAll(atlases.map { Pair(it.guid, it) })

            // Collects the parameters bound to the selected objects' keyform grids plus their
            // morph-target parameters, with repeats removed through toSet.
            this.parametersInCopiedObjects.addAll(orderList.flatMap { value -> value.keyformGridSource.boundParameters + MorphTargetParameterUtils.getMorphTargetParameters(value) }.toSet())

            // スロットの順で並び替え
            val parameters = CArrayList<CParameterSource>()
            // A depth-first walk of the root parameter group gives the slot order that the
            // comparator below uses.
            collectParameters(source.rootParameterGroup, parameters)

            val sort = this.parametersInCopiedObjects
            // Sorting is skipped for zero or one parameter, where the order cannot change.
            if (sort.size > 1) sort.sortWith(RootImmediateChildrenComparator(parameters))

            // 結合パラメータの情報を記録（結合先はグループ内で次に並ぶパラメータ）
            for (parameterCombine in this.parametersInCopiedObjects) {
                // For each combined parameter, the next child in its parent group is its partner
                // if that child is a parameter, and the partner's ID is stored under the combined
                // parameter's GUID. Example: children [A(combined), B, C] give table[A.guid] =
                // B.id. If A is last or is followed by a group, nothing is recorded.
                if (!parameterCombine.combined) continue
                val parentGroup = parameterCombine.parentGroup
                val next = parentGroup.children.getOrNull(parentGroup.children.indexOf(parameterCombine) + 1)
                if (next is CParameterSource) {
                    this.parameterCombineTable[parameterCombine.guid] = next.id
                }
            }

            // 外部のデフォーマーが使うパラメータのうち、コピー対象のパラメータに含まれないものを記録
            this.parametersInTargetDeformers.addAll(newTargetDeformers.flatMap { value -> value.keyformGridSource.boundParameters + MorphTargetParameterUtils.getMorphTargetParameters(value) }.toSet() - this.parametersInCopiedObjects)
        }

        /**
         * ペースト処理
         */
        fun pasteExportData(src: CModelingEditMode_Main, destSource: CModelSource, data: PartExportData, options: PasteOptions) {
            // The assert only fires when JVM assertions are enabled. The flag is set either way,
            // because pasting mutates the copied objects and a second paste would start from
            // altered data.
            assert(!data.consumedFlag_forDebug)
            data.consumedFlag_forDebug = true

            // Throws if no model is current. restoreBrushes later asserts that this model's source
            // is destSource.
            val dstModel: CModel = src.currentModel!!
            // One remapper holds every old-to-new ID and GUID pair recorded in remapIds. The later
            // fixes for clip lists, glue, controllers and aliases all read its guidMapping.
            val remapper = IdRemapper(dstModel, data)
            EditSupport.prepareEdit()

            // Undo情報
            val undo = src.beginEdit(Messages["CUB3-0371"])
            // The paste position comes from the first selected object in tree order
            // (compareByParentChain). A selected part receives the objects as children, any other
            // selected object supplies its parent, and with no selection the root part is used.
            val selectedObject = src.selector.selectedObjects.sortedWith(Comparator { a, b -> compareByParentChain(a, b) }).firstOrNull()
            val dstParent = selectedObject as? CPartSource ?: selectedObject?.parent ?: destSource.rootPart
            // Objects go at the selected object's index within dstParent; a negative result
            // becomes 0, the front.
            val dstIndex = dstParent.indexOf(selectedObject?.guid).coerceAtLeast(0)

            // Brushes are restored before art paths are placed, because placeCopiedObjects matches
            // each path's brush through replaceCopyPastedBrushGuid against the exported brush
            // data.
            run { // ブラシペースト処理
                restoreBrushes(data, destSource, src, undo)
            }
            // Target deformers and parent parts are matched before remapIds changes any GUID,
            // because the matching compares the original GUIDs. The maps keep object references,
            // so later steps can read each object's new GUID.
            val targetDeformerMap = mapTargetDeformers(dstModel, data, options)
            val parentPartMap = mapParentParts(dstModel, data, options)

            UiThreads.invokeAndReturn {
                remapIds(dstModel, data, remapper, options)
            }

            // deformer.guid is read now, after remapping, so a target whose GUID was replaced is
            // referenced by its new GUID. A null target becomes ROOT.
            for ((obj, deformer) in targetDeformerMap) obj.targetDeformerGuid = deformer?.guid ?: CDeformerGuid.ROOT

            // Parent links are set by object reference, so GUID changes made by remapIds do not
            // break them.
            for (item in parentPartMap) item.key.internal_setParent(item.value)

            // A single ID manager is shared by the two parameter steps below.
            val tmpIdFactory = destSource.handler.createIdManager()

            // ペースト先のモデルのパラメータを生成
            UiThreads.invokeAndReturn {
                // Merges each copied parameter into the destination. When a parameter is replaced,
                // the keyform and morph-target references in copied objects and target deformers
                // are rewritten to the replacement.
                applyParameterChanges(data, destSource, options, tmpIdFactory, undo)
            }

            // 外部のデフォーマーが使うパラメータが無い場合は追加
            val additionalParameterList = UiThreads.invokeAndReturn {
                addMissingTargetParameters(data, destSource, tmpIdFactory, options, undo)
            }

            // Returns only the objects actually placed; meshes whose image could not be resolved
            // are left out and reported to the user.
            val copiedObjects = UiThreads.invokeAndReturn {
                placeCopiedObjects(destSource, src, data, dstParent, dstIndex, undo)
            }

            UiThreads.invokeAndReturn {
                // Draw order is updated after the copied objects are placed and before the
                // external deformers are added.
                destSource.handler.updateDrawOrder()
            }

            UiThreads.invokeAndReturn {
                // External deformers are added only at this point, after the copied objects and
                // the draw order update.
                addDeformersAsChildren(data, destSource, dstParent, dstIndex, undo)
            }

            UiThreads.invokeAndReturn {
                // The model instance is rebuilt so that createWrapperDeformer can read canvas
                // positions of the pasted objects through dstModel.getObject.
                dstModel.reinitModelInstance()
            }

            val wrapperDeformer = UiThreads.invokeAndReturn {
                // Returns the new wrapping rotation deformer, or null when none is made.
                createWrapperDeformer(copiedObjects, dstModel, destSource, tmpIdFactory, undo, dstParent, dstIndex, data, options)
            }

            UiThreads.invokeAndReturn {
                dstModel.updatePartsOpacity()
            }

            UiThreads.invokeAndReturn {
                // Extensions of the copied objects are bound against the destination model only
                // after the wrapper deformer exists.
                undo.plusAssign(destSource.handler.bindExtensions(dstModel, data.copyObjects))
            }

            UiThreads.invokeAndReturn {
                // Parameters added under temporary IDs get their IDs restored last, after the
                // extension bindings are done.
                for (parameter in additionalParameterList) {
                    undo.plusAssign(destSource.handler.restoreParameterId(dstModel, parameter))
                }
            }

            UiThreads.invokeAndReturn {
                // Transform nodes are refreshed and listeners are told about the structure change
                // once all edits are in.
                destSource.updateTransformNode()
            }

            UiThreads.invokeAndReturn {
                destSource.notifyStructureChanged()
            }

            // Selection happens inside updateView: the wrapper alone if one was made, otherwise
            // the copied objects.
            src.updateView { _ ->
                // ラップデフォーマーを作成した場合はそれを、そうでなければ貼り付けたオブジェクトを選択する
                src.selector.select(wrapperDeformer?.let { listOf(it) } ?: data.copyObjects)
            }
        }

        /**
         * Recreates each exported brush that has no structurally equal brush in the destination.
         * The new brush gets a fresh ID based on the exported one, is filled from the export data
         * and is added with undo. If the export carries a texture and a model is current, that
         * texture is applied through ArtPathBrushManager.
         */
        private fun restoreBrushes(data: PartExportData, destSource: CModelSource, src: CModelingEditMode_Main, undo: GroupUndo) {
            // 同じ構造のブラシが存在しない場合、保存データからブラシを作成
            for (brushExportData in data.brushExportDatas) {
                val brush = destSource.artPathBrushesSetting.searchSameStructBrushId(brushExportData)
                if (brush != null) continue
                val newBrush = CArtPathBrush(destSource, brushExportData.name)
                // A new ID manager is created for each brush, and the exported ID serves as the
                // base for the created ID.
                newBrush.id = destSource.handler.createIdManager().createId(brushExportData.id as Id) as CArtPathBrushId
                newBrush.applyExportData(brushExportData)
                undo.plusAssign(Editor_ArtPathBrush.addBrush(newBrush, destSource.artPathBrushesSetting))

                // A null texture skips only the texture step; the brush itself was already added
                // above.
                val shareTex = brushExportData.texture as GTexture2D? ?: continue
                val dstModel = src.currentModel ?: continue
                assert(dstModel.source == destSource)

                ArtPathBrushManager.applyExportData(newBrush, shareTex, dstModel, undo, null)
            }
        }

        /**
         * Maps each copied deformer or drawable to the deformer it should target after paste,
         * using the original GUIDs. In priority order: a deformer inside the copy data, then a
         * destination object with that GUID, then a destination deformer with the external
         * deformer's ID, then the external deformer itself. ROOT maps to null. Example: a mesh
         * targets external deformer D, the destination lacks D's GUID but has a deformer with D's
         * ID, so the mesh maps to that deformer.
         */
        private fun mapTargetDeformers(dstModel: CModel, data: PartExportData, options: PasteOptions): HashMap<ACParameterControllableSource, ACDeformerSource?> {
            val dstSource = dstModel.source
            val pairMap = HashMap<ACParameterControllableSource, ACDeformerSource?>()
            val existObjectsGuidMap = dstSource.allObjects.associate { it.guid to it }
            val listToProcess = data.copyObjects.filter { (it is ACDeformerSource) || (it is ACDrawableSource) }
            for (copiedDeformerOrD in listToProcess) {
                val targetDeformerGuid = copiedDeformerOrD.targetDeformerGuid
                // コピーデータ内のデフォーマーを優先
                val targetGuidInCopiedObjects = data.copyObjects.firstOrNull { it.guid == targetDeformerGuid } as? ACDeformerSource
                if (targetGuidInCopiedObjects != null) {
                    pairMap[copiedDeformerOrD] = targetGuidInCopiedObjects;continue;
                }

                // 貼り付け先に同じGUIDのオブジェクトがある場合
                val existRefTarget = existObjectsGuidMap[targetDeformerGuid]
                if (existRefTarget != null) {
                    // The cast throws if the destination object with this GUID is not a deformer.
                    pairMap[copiedDeformerOrD] = existRefTarget as ACDeformerSource;continue;
                }

                // Throws IllegalStateException when a non-root target is neither copied nor
                // recorded as an external deformer, so a null result can only come from ROOT.
                val findResult: ACDeformerSource? = findTargetDeformer(targetDeformerGuid, data)
                if (findResult == null) {
                    assert(targetDeformerGuid == CDeformerGuid.ROOT)
                    pairMap[copiedDeformerOrD] = null;continue;
                }
                // 貼り付け先のモデルを同じIDで検索
                val findInDst: ACDeformerSource? = dstSource.getDeformerSource(findResult.id)

                if (findInDst != null) {
                    pairMap[copiedDeformerOrD] = findInDst
                } else {
                    pairMap[copiedDeformerOrD] = findResult
                }
            }
            // Every processed object must have an entry, even a null one; this is checked only
            // when assertions are enabled.
            for (child in listToProcess) {
                assert(pairMap.containsKey(child)) { "deformer pair not set @ " + child.id }
            }
            return pairMap
        }

        /**
         * Looks the GUID up first among copied objects and then among target deformers. The cast
         * throws if a copied object with that GUID is not a deformer.
         */
        private fun findTargetDeformer(targetDeformerGuid: CDeformerGuid, data: PartExportData): ACDeformerSource? {
            if (targetDeformerGuid == CDeformerGuid.ROOT) {
                return null
            } else {
                val copyDeformer = (data.copyObjects.firstOrNull { o: ACParameterControllableSource -> o.guid == targetDeformerGuid } ?: data.targetDeformers.firstOrNull { d -> d.guid == targetDeformerGuid })
                        ?: throw IllegalStateException("target deformer $targetDeformerGuid not found in copy and target : ")

                return copyDeformer as ACDeformerSource
            }
        }

        /**
         * Maps each copied object to its parent part by original GUID: first a part inside the
         * copy data, then a destination object with that GUID, otherwise null. A missing parent
         * GUID counts as BLENDER, which is never looked up in the copy data.
         */
        private fun mapParentParts(dstModel: CModel, data: PartExportData, options: PasteOptions): HashMap<ACParameterControllableSource, CPartSource?> {
            val dstSource = dstModel.source
            val pairMap = HashMap<ACParameterControllableSource, CPartSource?>()
            val existObjectsGuidMap = dstSource.allObjects.associate { it.guid to it }
            for (copiedPartOrD in data.copyObjects) {
                val targetParentGuid = copiedPartOrD.parentGuid ?: CPartGuid.BLENDER
                // コピーデータ内のパーツを優先
                val targetGuidInCopiedObjects = findPartByGuid(targetParentGuid, data)
                if (targetGuidInCopiedObjects != null) {
                    pairMap[copiedPartOrD] = targetGuidInCopiedObjects;continue;
                }
                // 貼り付け先に同じGUIDのパーツがある場合
                val existRefTarget = existObjectsGuidMap[targetParentGuid]
                if (existRefTarget != null) {
                    // The cast throws if that destination object is not a part.
                    pairMap[copiedPartOrD] = existRefTarget as CPartSource;continue;
                }
                pairMap[copiedPartOrD] = null
            }
            for (child in data.copyObjects) {
                assert(pairMap.containsKey(child)) { "parent pair not set @ " + child.id }
            }
            return pairMap
        }

        /**
         * BLENDER returns null at once. Otherwise the cast throws if the matching copied object is
         * not a part.
         */
        private fun findPartByGuid(targetParentGuid: CPartGuid, data: PartExportData): CPartSource? {
            if (targetParentGuid == CPartGuid.BLENDER) return null
            else {
                return data.copyObjects.firstOrNull { it.guid == targetParentGuid } as CPartSource?
            }
        }

        /**
         * Makes the copied objects fit the destination before they are added. External deformers
         * get temporary IDs and, on a GUID clash, new GUIDs. Copied objects get new IDs or GUIDs
         * where the destination already uses them, and names may be made unique. Then control
         * points, mesh bindings, clip lists, glue meshes, controller sub-meshes and alias
         * references are rewritten through the remapper. ID and GUID changes are bracketed by
         * options.beforeChange and afterChange.
         */
        private fun remapIds(dstModel: CModel, data: PartExportData, remapper: IdRemapper, options: PasteOptions) {
            val dstSource = dstModel.source
            // 貼り付け先の既存ID
            val orgIdSourceFactory = dstSource.handler.createIdManager()
            // 新しいIDの採番用。コピーデータと外部のデフォーマーのIDも使用済みにする
            val tmpIdFactory = dstSource.handler.createIdManager()
            // The copied and external IDs are registered so that IDs created later by tmpIdFactory
            // do not repeat an ID used inside the copy data.
            data.copyObjects.forEach { tmpIdFactory.registerId(it.id) }
            data.targetDeformers.forEach { tmpIdFactory.registerId(it.id) }
            // 貼り付け先で使用済みのGUID（オブジェクト・パラメータ・アートパスの頂点）
            val ctrlPointGuids = dstSource.allObjects.map { it.guid }.plus(dstSource.allParameters.map { it.guid }).plus(dstSource.allArtPaths.flatMap { it.defaultKeyForm_2.positions.map { p -> p.ctrlPtId } })
            // 使用済みのパーツ名
            val partNames = dstSource.allObjects.mapNotNull { it.localName }.toMutableSet()

            // 外部のデフォーマーには衝突しない一時IDを割り振る
            run {
                // Every external deformer gets a temporary ID built from its index and
                // System.nanoTime, whether or not its ID clashes, and the pair is recorded in the
                // remapper.
                for ((i, targetDeformer) in data.targetDeformers.withIndex()) {
                    options.beforeChange(targetDeformer)
                    val oldId = targetDeformer.id
                    targetDeformer.id = CDeformerId("temporaryDeformer_${i}_${System.nanoTime()}")
                    remapper.recordId(oldId, targetDeformer.id)
                    options.afterChange(targetDeformer, "target deformer id conversion")
                }
            }
            // GUIDが衝突する外部のデフォーマーには新しいGUIDを割り振る
            for (targetDeformer in data.targetDeformers) {
                val oldGuid = targetDeformer.guid
                // GUID clashes are checked against all destination object GUIDs, parameter GUIDs
                // and art path control point GUIDs, held in one list.
                if (ctrlPointGuids.contains(oldGuid)) {
                    options.beforeChange(targetDeformer)
                    targetDeformer.guid = CDeformerGuid()
                    remapper.recordGuid(oldGuid, targetDeformer.guid)
                    options.afterChange(targetDeformer, "target deformer guid conversion")
                }
            }
            // idの重複を調べて別のidにリマップ & 対応関係をリマップテーブルに記録
            run {
                for (o in data.copyObjects) {
                    // Only objects whose ID already exists in the destination get a new one,
                    // created by tmpIdFactory from the old ID. assignId throws a
                    // ClassCastException if the created ID's type does not fit the object's kind.
                    if (orgIdSourceFactory.containsId(o.id)) {
                        options.beforeChange(o)
                        remapper.assignId(o, tmpIdFactory.createId(o.id) as CParameterControllableId)
                        options.afterChange(o, "copy object id conversion")
                    }
                }
            }
            run {
                // GUIDの重複を調べて別のGUIDにリマップ & 対応関係をリマップテーブルに記録
                for (o in data.copyObjects) {
                    // A clashing GUID is replaced by a fresh one of the object's kind and recorded
                    // in guidMap, which the later steps use to rewrite references to this object.
                    if (ctrlPointGuids.contains(o.guid)) {
                        options.beforeChange(o)
                        remapper.assignNewGuid(o)
                        options.afterChange(o, "copy object guid conversion")
                    }
                }
            }
            run {
                // Renaming depends on an application setting. Each new name is added to partNames,
                // so two copied objects with the same clashing name still get different names.
                // Objects with a null name are never in the set and are skipped.
                if (AppSetting.parts.shouldRenameDuplicatedNames()) {
                    // 同じ名前のオブジェクトは使われていない名前に変更する
                    for (o in data.copyObjects) {
                        if (partNames.contains(o.localName)) {
                            val name = NameUtils.findUnusedNameSkippingFirst(o.localName!!) { x -> partNames.contains(x) }
                            o.localName = name
                            partNames.add(name)
                        }
                    }
                }
            }

            // キーフォーム位置のコントロール頂点を再設定
            for (artPathSource in data.copyObjects.filterIsInstance<CArtPathSource>()) {
                // Inside each art path, any keyform position whose control point GUID is already
                // used in the destination gets a new GUID. The map hands out one new GUID per old
                // one across all keyforms, so a point keeps one identity everywhere. Example:
                // point P used in three keyforms becomes the same P' in all three.
                val refOldCtrlPtVManaged = HashMap<CArtPathPointGuid, CArtPathPointGuid>()
                for (form in artPathSource.keyforms) {
                    for (pos in form.positions) {
                        if (!ctrlPointGuids.contains(pos.ctrlPtId)) continue
                        var newGuid = refOldCtrlPtVManaged[pos.ctrlPtId]
                        if (newGuid == null) {
                            // Only on a point's first occurrence is the owner moved to the
                            // remapped drawable GUID. That owner must have been remapped, or an
                            // IllegalStateException is thrown. placeCopiedObjects later sets every
                            // position's owner to its path's GUID anyway.
                            val oldDrawableGuid = pos.ownerGuid!!
                            val newDrawableGuid = remapper.guidMapping()[oldDrawableGuid] as? CDrawableGuid ?: throw IllegalStateException("illegal_state : ")
                            pos.ownerGuid = newDrawableGuid
                            val createdGuid = CArtPathPointGuid()
                            refOldCtrlPtVManaged[pos.ctrlPtId] = createdGuid
                            newGuid = createdGuid
                        }
                        pos.ctrlPtId = newGuid
                    }
                }
                // メッシュとのバインド情報を更新
                artPathSource.findExtension<CArtPathPointToArtMeshExtension>()?.let { extension ->
                    val oldRefOldCtrlPtVManaged = extension.artPathPointToPointInTriangle.toMap()
                    // Binding entries are rebuilt. The mesh GUID becomes its remapped GUID or
                    // stays if a destination art mesh has it; otherwise the entry is dropped. The
                    // point key follows the new control point GUID when one was made.
                    extension.artPathPointToPointInTriangle.clear()
                    oldRefOldCtrlPtVManaged.forEach { oldCtrlPtGuid, triangleInfo ->
                        val newDrawableGuid = remapper.guidMapping()[triangleInfo.drawableGuid] as? CDrawableGuid
                                ?: dstModel.allArtMeshes.firstOrNull { it.guid == triangleInfo.drawableGuid }?.guid
                                ?: return@forEach
                        val newTriangleInfo = triangleInfo.copy(drawableGuid = newDrawableGuid)
                        val newGuid = refOldCtrlPtVManaged[oldCtrlPtGuid] ?: oldCtrlPtGuid
                        extension.artPathPointToPointInTriangle[newGuid] = newTriangleInfo
                    }
                }
                refOldCtrlPtVManaged.clear()
            }

            // Each reference fix below sits in its own try block, so an exception in one is only
            // logged and the later fixes still run.
            try {
                run {
                    // クリッピング対象のGUIDのリマップ
                    for (source in data.copyObjects) {
                        when (source) {
                            is ACDrawableSource -> {
                                // A clip GUID resolves in order: the remapped GUID, a GUID of an
                                // object in the copy data, then a destination art mesh (for mesh
                                // sources) or art path (for path sources) with that GUID.
                                // Unresolved GUIDs are dropped by mapNotNull. Other drawable kinds
                                // throw, which ends this block for the remaining objects.
                                val remappedClipGuids = source.clipGuidList.mapNotNull { guid: CDrawableGuid ->
                                    val newGuid = remapper.guidMapping()[guid]
                                    if (newGuid != null) {
                                        // 新しく割り当てられている場合は新しいGUID
                                        newGuid as? CDrawableGuid
                                    } else if (data.copyObjects.any { it.guid == guid }) {
                                        // コピーデータ内を参照している場合はそのまま
                                        guid
                                    } else if (source is CArtMeshSource) {
                                        // 貼り付け先のモデルに存在する場合のみ残す
                                        dstModel.allArtMeshes.firstOrNull { it.guid == guid }?.guid
                                    } else if (source is CArtPathSource) {
                                        dstModel.allArtPaths.firstOrNull { it.guid == guid }?.guid
                                    } else {
                                        throw IllegalStateException("illegal_state : ")
                                    }
                                }
                                // The list is cleared and refilled in place rather than replaced.
                                source.clipGuidList.clear()
                                source.clipGuidList.addAll(remappedClipGuids)
                            }
                        }
                    }
                }
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }

            try {
                run {
                    // 2つのメッシュを持つ拘束(Glue)のリマップ
                    for (source in data.copyObjects) {
                        when (source) {
                            is CGlueSource -> {
                                // Both glue mesh GUIDs go through remapDrawableGuid, so a mesh
                                // that is neither copied nor present in the destination becomes
                                // null.
                                val nullableA = source.targetArtMeshA_guid
                                val nullableB = source.targetArtMeshB_guid
                                source.targetArtMeshA_guid = remapDrawableGuid(remapper, data, dstModel, nullableA)
                                source.targetArtMeshB_guid = remapDrawableGuid(remapper, data, dstModel, nullableB)
                            }
                        }
                    }
                }
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }

            try {
                run {
                    // Controller Extension
                    val controllerExtensionSources = data.copyObjects.mapNotNull { (it as? CArtMeshSource)?.findExtension<CControllerExtension>() }
                    for (s in controllerExtensionSources) {
                        val newGuids = s.subArtMeshGuids.mapNotNull { oldGuid: CDrawableGuid ->
                            val newMappedGuid = remapper.guidMapping()[oldGuid]
                            if (newMappedGuid != null) newMappedGuid as? CDrawableGuid
                            else if (data.copyObjects.any { it.guid == oldGuid }) oldGuid else null
                        }
                        CollectionUtil.setAll(s.subArtMeshGuids, newGuids)
                        s.setNeedBind(true)
                    }
                }
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }

            try {
                run {
                    // エイリアスの参照先のリマップ
                    val aliasSourceList = data.copyObjects.mapNotNull { if (it is CAliasSource) it else null }
                    for (s in aliasSourceList) {
                        // An alias reference resolves to its remapped GUID. Otherwise it stays if
                        // it points into the copy data, or stays only if the destination has an
                        // object with it, and becomes null if neither holds.
                        val referenceID = s.referenceObjectGuid?.let { guid ->
                            remapper.guidMapping()[guid] ?: if (data.copyObjects.none { o -> o.guid == guid }) {
                                // コピーデータ外を参照している場合は貼り付け先のモデルに存在するときのみ残す
                                dstModel.allObjects.firstOrNull { it2 -> it2.guid == guid }?.guid
                            } else guid
                        }
                        s.referenceObjectGuid = referenceID
                    }
                }
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
        }

        /**
         * Merges copied parameters into the destination. Let byId mean the exact ID exists, sameId
         * a case-insensitive ID match, and byGuid that the GUID exists. byId with byGuid reuses
         * the match, or duplicates it when the type differs. No ID match and no GUID adds the
         * parameter under a fresh ID. byGuid without byId adds a duplicate. An ID match without
         * byGuid reuses the existing parameter when types agree.
         */
        private fun applyParameterChanges(data: PartExportData, dstSource: CModelSource, options: PasteOptions, tmpIdFactory: IdManager, undo: GroupUndo) {
            /** パラメータIDの比較に使う */
            class ParamIdResolver(private val modelSource: CModelSource) {
                /**
                 * Case-insensitive comparison, so "ParamA" and "parama" count as the same ID.
                 */
                fun isSameId(id1: CParameterId, id2: CParameterId): Boolean = id1.idString.equals(id2.idString, ignoreCase = true)
                fun hasSameId(id: CParameterId): Boolean = modelSource.parameterSourceSet.any { isSameId(it.id, id) }
            }

            // Lookup order is exact ID, then GUID, then case-insensitive ID; the result is null if
            // none match.
            fun findMatchingParameter(idResolver: ParamIdResolver, parameter: CParameterSource): CParameterSource? {
                val parameterSourceSet = dstSource.parameterSourceSet
                return parameterSourceSet.get(parameter.id) ?: parameterSourceSet.get(parameter.guid)
                        ?: parameterSourceSet.firstOrNull { idResolver.isSameId(it.id, parameter.id) }
            }

            // Adds a duplicate under a new ID, with its combined flag cleared, at the given
            // root-group index and returns it.
            fun duplicateParameter(parameter: CParameterSource, index: Int): CParameterSource {
                val copyParam = CopyParam(CopyParam.CopyMode.DUPLICATE)
                val duplicated = copyParam.execute { parameter.deepCopy(copyParam) }!!
                duplicated.id = tmpIdFactory.createId(parameter.id) as CParameterId
                duplicated.combined = false
                undo.plusAssign(dstSource.handler.addParameter(dstSource.rootParameterGroup, duplicated, index))
                return duplicated
            }

            // Reports the mapping to options and rewrites every copied object and external
            // deformer from the old parameter GUID to the replacement's GUID.
            fun recordParameterReplacement(changeGuidPairMap: HashMap<CParameterGuid, CParameterGuid>, parameter: CParameterSource, replacement: CParameterSource) {
                options.onParameterMapped(parameter.id, parameter.guid, replacement.id, replacement.guid)
                changeGuidPairMap[parameter.guid] = replacement.guid
                for (currentData in data.copyObjects) {
                    replaceParameterGuid(currentData, parameter.guid, replacement.guid)
                }
                for (currentData in data.targetDeformers) {
                    replaceParameterGuid(currentData, parameter.guid, replacement.guid)
                }
            }

            val changeGuidPairMap = HashMap<CParameterGuid, CParameterGuid>()
            val idResolver = ParamIdResolver(dstSource)
            val parameters = data.parametersInCopiedObjects
            // Counts the parameters inserted so far. Each insertion takes the next index, so new
            // parameters keep their sorted order at the top of the root group. Example: three new
            // parameters land at indices 0, 1 and 2.
            var undoIndex = 0
            for (parameter in parameters) {
                val parameterExists_byId = dstSource.parameterSourceSet.contains(parameter.id)
                val parameterDupedId = idResolver.hasSameId(parameter.id)
                val parameterExists_byGuid = dstSource.parameterSourceSet.contains(parameter.guid)
                // Example: a parameter whose ID and GUID both exist with the same type is mapped
                // onto itself, and nothing is added.
                if (parameterExists_byId && parameterExists_byGuid) {
                    // ID・GUIDともに一致するパラメータが存在する場合
                    val duplicateParam = findMatchingParameter(idResolver, parameter)!!
                    if (duplicateParam.paramType == parameter.paramType) {
                        options.onParameterMapped(parameter.id, parameter.guid, parameter.id, parameter.guid)
                    } else {
                        // 種類が異なる場合は別IDで複製して追加
                        val duplicateResult = duplicateParameter(parameter, undoIndex++)
                        recordParameterReplacement(changeGuidPairMap, parameter, duplicateResult)
                    }
                }
                else if ((!parameterExists_byId && !parameterDupedId) || parameterExists_byGuid) {
                    if ((parameterExists_byId && parameterDupedId) || !parameterExists_byGuid) {
                        // Neither ID nor GUID exists here, so the copied parameter itself is added
                        // after tmpIdFactory gives it an ID.
                        if (!parameterExists_byId && !parameterExists_byGuid) {
                            // 存在しないパラメータはIDの重複を避けて追加
                            val oldId = parameter.id
                            parameter.id = tmpIdFactory.createId(parameter.id) as CParameterId
                            // A combined parameter stays combined only if its recorded partner ID
                            // belongs to another copied parameter and no destination parameter
                            // already has that ID. Example: partner B is copied and absent from
                            // the destination, so the flag is kept. If B is missing from the copy,
                            // the flag is cleared.
                            if (parameter.combined) {
                                val combinedParamId = data.parameterCombineTable[parameter.guid]
                                val shouldCombine = data.parametersInCopiedObjects.any { it.id == combinedParamId }
                                        && dstSource.parameterSourceSet.none { it.id == combinedParamId }
                                parameter.combined = shouldCombine
                            }
                            options.onParameterMapped(oldId, parameter.guid, parameter.id, parameter.guid)
                            val undoFinished = dstSource.handler.addParameter(dstSource.rootParameterGroup, parameter, undoIndex++)
                            undo.plusAssign(undoFinished)
                        } else {
                            throw UnsupportedOperationException(Messages.text("not implemented : 来ないはず"))
                        }
                    } else {
                        // GUIDのみ一致する場合は複製を追加
                        val copyParam = CopyParam(CopyParam.CopyMode.DUPLICATE)
                        val param = copyParam.execute { parameter.deepCopy(copyParam) }!!
                        if (parameter.combined) {
                            // 結合パラメータの情報を更新
                            val combinedParamId = data.parameterCombineTable[parameter.guid]
                            val shouldCombine = data.parametersInCopiedObjects.any { it.id == combinedParamId }
                                    && dstSource.parameterSourceSet.none { it.id == combinedParamId }
                            param.combined = shouldCombine
                        }
                        undo.plusAssign(dstSource.handler.addParameter(dstSource.rootParameterGroup, param, undoIndex++))
                        recordParameterReplacement(changeGuidPairMap, parameter, param)
                    }
                }
                else {
                    // IDが一致する既存パラメータを使う。種類が異なる場合は複製
                    val existing = findMatchingParameter(idResolver, parameter)!!
                    val target = if (existing.paramType == parameter.paramType) existing else duplicateParameter(parameter, undoIndex++)
                    recordParameterReplacement(changeGuidPairMap, parameter, target)
                }
            }
        }

        /**
         * Target-deformer parameters whose GUID is missing in the destination are added at index 0
         * of the root group, with a temporary ID created from "TEMPORARY_PARAM_0", and returned
         * for restoreParameterId. Parameters whose GUID already exists are not touched.
         */
        private fun addMissingTargetParameters(data: PartExportData, dstSource: CModelSource, tmpIdFactory: IdManager, options: PasteOptions, undo: GroupUndo): ArrayList<CParameterSource> {
            val targetParameters = ArrayList<CParameterSource>()
            for (targetParam in data.parametersInTargetDeformers)
            {
                if(!dstSource.parameterSourceSet.contains(targetParam.guid))
                {
                    // 一時IDで追加する
                    val oldId = targetParam.id
                    targetParam.id = tmpIdFactory.createId(CParameterId("TEMPORARY_PARAM_0")) as CParameterId
                    options.onParameterMapped(oldId, targetParam.guid, targetParam.id, targetParam.guid)
                    targetParameters.add(targetParam)
                    val undoInfo = dstSource.handler.addParameter(dstSource.rootParameterGroup, targetParam, 0)
                    undo.plusAssign(undoInfo)
                }
            }
            return targetParameters
        }

        /**
         * Adds the copied objects to the destination and returns those that were placed. Parts
         * lose their copied children first so that addToParent can rebuild the tree. Objects are
         * handled in reverse, each inserted at the front of its copied parent or at dstIndex,
         * which restores the original order: A, B, C inserted as C, B, A at one index read A, B,
         * C. New model images and atlases are added afterwards, and skipped meshes are reported.
         */
        private fun placeCopiedObjects(dstSource: CModelSource, src: CModelingEditMode_Main, data: PartExportData, dstParent: CPartSource, dstIndex: Int, undo: GroupUndo): CArrayList<ACParameterControllableSource> {
            // 画像が見つからず貼り付けられなかったメッシュ
            val meshesIncludeClippedData = CArrayList<ACParameterControllableSource>()
            // 貼り付けたオブジェクト
            val meshesNotIncludeClippedData = CArrayList<ACParameterControllableSource>()

            // setup
            for (p in data.copyObjects.filterIsInstance<CPartSource>()) p.internal_removeAllChildren__forCopyPaste()
            for (o in data.copyObjects) o.setup(dstSource)
            // 貼り付け先に追加するモデルイメージ
            val pastedImages = HashSet<CModelImage>()
            for (o in data.copyObjects.reversed()) {
                o.setup(dstSource)
                if (o is CArtMeshSource) {
                    // 同じモデルインスタンスからのコピーならそのまま画像を使う
                    if (src.doc.fileContentInstanceGuid == data.fileContentInstanceGuid) {
                        // Copy from the same document instance: the images already exist, so the
                        // mesh is rebound to the destination textures and placed.
                        ArtMeshTextureRebinder.rebind(o, dstSource)
                        addToParent(dstSource, dstParent, dstIndex, o, data.copyObjects, undo)
                        meshesNotIncludeClippedData.add(o)
                        continue
                    }
                    val iod = o.textureInputExtension
                    if (iod != null) {
                        // Asserts that the extension has a model-image input.
                        val iodModel = iod.modelImageInput!!
                        val iodModelGuid = iodModel.modelImageGuid
                        val modelImage = data.modelImages[iodModelGuid]
                        val originImage = dstSource.textureManager.getModelImage(iodModelGuid)

                        val originImgLayerInputDatas = originImage?.currentLayerInputData
                        val clipImgLayerInputDatas = modelImage?.currentLayerInputData
                        // The existing image is reused when the destination has an image with the
                        // same GUID whose first current layer input uses the same layer as the
                        // copied image's.
                        if (originImgLayerInputDatas != null && clipImgLayerInputDatas != null && originImgLayerInputDatas[0].layer.guid == clipImgLayerInputDatas[0].layer.guid) {
                            // 貼り付け先に同じレイヤーの画像がある
                            ArtMeshTextureRebinder.rebind(o, dstSource)
                            addToParent(dstSource, dstParent, dstIndex, o, data.copyObjects, undo)
                            meshesNotIncludeClippedData.add(o)
                            continue
                        }
                        // Otherwise the copied image is pasted. If its GUID is taken in the
                        // destination, it first moves to a new GUID, which also redirects the
                        // mesh. The image is added further below together with the others.
                        if (modelImage != null) {
                            // GUIDが衝突する場合は新しいGUIDに差し替えて追加する
                            if (originImage != null) {
                                data.replaceModelImageGuid(iodModelGuid!!)
                            }
                            pastedImages.add(modelImage)
                            addToParent(dstSource, dstParent, dstIndex, o, data.copyObjects, undo)
                            meshesNotIncludeClippedData.add(o)
                            continue
                        }
                        // No usable image was found, so the mesh is not placed and is listed for
                        // the report.
                        meshesIncludeClippedData.add(o)
                        continue
                    }
                    meshesIncludeClippedData.add(o)
                    continue
                } else if (o is CArtPathSource) {
                    // Art paths get their brush matched to the destination brushes, and every
                    // keyform position's owner is set to the path's GUID, which may be new.
                    dstSource.artPathBrushesSetting.replaceCopyPastedBrushGuid(data.brushExportDatas, o)
                    for (form in o.keyforms) for (pos in form.positions) pos.ownerGuid = o.guid
                }
                addToParent(dstSource, dstParent, dstIndex, o, data.copyObjects, undo)
                meshesNotIncludeClippedData.add(o)
            }

            // 追加するモデルイメージをグループごとにまとめる
            val mapPastedImage = pastedImages.groupBy { pastedModelImage -> pastedModelImage.group }
            mapPastedImage.forEach { group, images ->
                undo.plusAssign(dstSource.textureManager.handler.addModelImages(group, images, data.rawImages))
            }

            try {
                dstSource.textureManager.allModelImages
                // 差し替え後のGUIDで比較する
                val dataOldGuids = pastedImages.map { img -> data.tmp_changedModelImageGuid_OldToNewMap[img.guid] ?: img.guid }

                // Each copied atlas gets a new GUID, is pruned by isRemovedAtlasEntry, and has its
                // entries redirected to replaced image GUIDs; atlases left empty are dropped. Any
                // exception is logged and shown as an information message instead of stopping the
                // paste.
                val copyDataAtlas = data.textureAtlases.mapNotNull { entry ->
                    val atlas = entry.value
                    atlas.guid = CTextureAtlasGuid()
                    atlas.modelImages.removeIf { atlasInfo ->
                        isRemovedAtlasEntry(dataOldGuids, data, dstSource, atlasInfo.modelImageGuid)
                    }
                    for (i in atlas.modelImages) {
                        i.modelImageGuid = data.tmp_changedModelImageGuid_OldToNewMap[i.modelImageGuid] ?: i.modelImageGuid
                    }
                    atlas.takeIf { it.modelImages.isNotEmpty() }
                }
                copyDataAtlas.forEach {
                    it.setup(dstSource)
                    undo.plusAssign(dstSource.textureManager.handler.addTextureAtlas(it))
                }

                // Atlases are rebuilt and the texture manager is notified only when at least one
                // atlas was added.
                if (copyDataAtlas.isNotEmpty()) {
                    dstSource.textureManager.handler.rebuildAtlases()
                    dstSource.textureManager.handler.notifyUpdated(false)
                }
            } catch (ex: Throwable) {
                ex.printStackTrace()
                UUOption.instance.showInformationOnFrame(Messages["CUB3-2091"])
            }

            // 貼り付けられなかったメッシュを通知
            if (meshesIncludeClippedData.size > 0) {
                // At most four names are listed; joinToString appends "..." when more meshes were
                // skipped.
                val joinToString = meshesIncludeClippedData.joinToString(limit = 4) { it.localName.toString() }
                UUOption.instance.showInformationOnFrame(Messages["CUB3-0372", joinToString])
            }
            return meshesNotIncludeClippedData
        }

        /**
         * External deformers are set up for the destination and added under their copied parent
         * part or at dstIndex.
         */
        private fun addDeformersAsChildren(data: PartExportData, dstSource: CModelSource, dstParent: CPartSource, dstIndex: Int, undo: GroupUndo){
            for (deformer in data.targetDeformers) {
                deformer.setup(dstSource)
                addToParent(dstSource, dstParent, dstIndex, deformer, data.copyObjects, undo)
            }
        }

        /**
         * For each pasted deformer or drawable, finds the topmost target reached through the
         * pasted objects and external deformers. If any chain leaves that set, no wrapper is made,
         * and a single outside-targeting object with one keyform is left alone. Otherwise a
         * rotation deformer is centred on the bounding box of all pasted points and added to
         * dstParent. Each distinct topmost object is then retargeted to it.
         */
        private fun createWrapperDeformer(meshesOrDeformers: CArrayList<ACParameterControllableSource>, dstModel: CModel, dstSource: CModelSource, tmpIdFactory: IdManager, undo: GroupUndo, dstParent: CPartSource, dstIndex: Int, data: PartExportData, options: PasteOptions): CRotationDeformerSource?{
            // 貼り付けたオブジェクトの最上位の変形先を求める
            val materials = data.targetDeformers + meshesOrDeformers
            val targetGuids = meshesOrDeformers.filter{it is ACDrawableSource || it is ACDeformerSource}
                .map{remapOutsideTarget(materials,it)}
            // 変形先がコピーデータの外にあるオブジェクト
            val externalObjectsPair = meshesOrDeformers
                .filter{it is ACDrawableSource || it is ACDeformerSource}
                .filter{isTargetOutside(meshesOrDeformers,it)}
            // One unresolved chain cancels the wrapper for all objects.
            val nullTarget = targetGuids.any{it==null}
            val targetGuidInDstModel = if(nullTarget) listOf() else targetGuids.filterNotNull().distinct()
            val maxCanvasLength = dstSource.canvas.toCSize().longer
            // The wrapper is never smaller than 5% of the longer canvas side.
            val minWrapFrameSize = maxCanvasLength * 0.05f
            var retForCallerSetting = null as CRotationDeformerSource?
            if (targetGuidInDstModel.isNotEmpty()) {
                // No wrapper is made when exactly one object targets outside the pasted set and
                // that object has a single keyform.
                if(externalObjectsPair.size==1 && externalObjectsPair[0].keyforms.size == 1)
                {
                    // ラップ不要
                }
                else
                {
                    // Throws if a placed object is missing from the rebuilt model instance.
                    val allPointRef = meshesOrDeformers.flatMap { x ->
                        dstModel.getObject(x.guid)!!.allPointRefEx.map { it.getPosOnCanvas() }
                    }
                    val drawableRect = GRectF(allPointRef)
                    val drawableRectCenter = drawableRect.center
                    val wrapperId = dstSource.handler.createIdManager().createId(CDeformerId(DefaultIds.wrapperDeformerId())) as CDeformerId
                    // Size comes from the longer side of the bounding box, with minWrapFrameSize
                    // as the floor. Example: a canvas 2000 long gives a floor of 100, so a box 60
                    // long is raised to 100, giving radius 50 and handle length 60.
                    val desiredLength = MathUtil.max(drawableRect.longer, minWrapFrameSize)
                    val towerSize = desiredLength * 0.5f
                    val desiredExtent = desiredLength * 0.6f
                    val (fruitSource, backupSource) = RotationDeformerFactory.createRotationDeformer(
                        dstModel, Messages["CUB3-1542"], idString = wrapperId.idString,
                        radius = towerSize, handleLength = desiredExtent, origin = GVector2(drawableRectCenter.x, drawableRectCenter.y))
                    val rotationDeformerSource = fruitSource as CRotationDeformerSource
                    undo.plusAssign(backupSource)
                    addToParent(dstSource, dstParent, dstIndex, rotationDeformerSource, meshesOrDeformers, undo)
                    options.onObjectCreated(rotationDeformerSource)
                    // The instance is rebuilt again so that the new deformer exists in it before
                    // the targets change.
                    dstModel.reinitModelInstance()
                    for (deformerRef in targetGuidInDstModel) {
                        undo.plusAssign(deformerRef.handler.changeTargetDeformer(dstModel, rotationDeformerSource.guid))
                    }
                    retForCallerSetting = rotationDeformerSource
                }
            }
            return retForCallerSetting
        }

        /**
         * Moves keyforms from one parameter GUID to another when the grid has a binding for it and
         * the morph-target set lacks the new GUID. Morph targets and extended-interpolation morph
         * targets are also rewritten whenever any morph targets exist.
         */
        private fun replaceParameterGuid(obj: ACParameterControllableSource, fromGuid: CParameterGuid, toGuid: CParameterGuid) {
            if (obj.keyformGridSource.findKeyformBinding(fromGuid) != null && !obj.keyformMorphTargetSet.contains(toGuid)) obj.keyformGridSource.changeKeyformsOnParameter(fromGuid, toGuid)
            if(obj.keyformMorphTargetSet.morphTargets.isNotEmpty()){
                obj.keyformMorphTargetSet.replaceParameter(fromGuid, toGuid)
                val cExtendedIP = obj.findExtension<CExtendedInterpolationExtension>()
                cExtendedIP?.extendedKeyformMorphTargetSet?.replaceParameter(fromGuid, toGuid)
            }
        }

        /** コピーデータ内に親パーツがあればその先頭に、無ければ貼り付け先の指定位置に追加する */
        private fun addToParent(dstSource: CModelSource, dstParent: CPartSource, dstIndex: Int, obj: ACParameterControllableSource, objList: CArrayList<ACParameterControllableSource>, undo: GroupUndo) {
            // A parent in the copy data receives obj at index 0; otherwise dstParent receives it
            // at dstIndex. The cast throws if the matching object is not a part.
            val newParent = objList.firstOrNull { t -> t.guid == obj.parentGuid } as CPartSource?
            if (newParent != null) undo.plusAssign(newParent.handler.addPartChild(obj, 0))
            else undo.plusAssign(dstParent.handler.addPartChild(obj, dstIndex))
        }

        /** グループを再帰的にたどってパラメータを並び順に集める */
        private fun collectParameters(group: CParameterGroup, parameters: CArrayList<CParameterSource>)
        {
            // Depth-first: nested groups add their parameters where they appear, so the list
            // follows slot order.
            for(o in group.children)
            {
                when(o){
                    is CParameterGroup->collectParameters(o,parameters)
                    is CParameterSource->parameters.add(o)
                }
            }
        }

        /**
         * Builds the chain root-first: each recursive call prepends its object, so the starting
         * object ends up last.
         */
        private fun collectParentChain(o: ACParameterControllableSource, result: ArrayList<ACParameterControllableSource>) {
            result.add(0, o)
            o.parent?.let { collectParentChain(it, result) }
        }

        /**
         * Orders objects by tree position, comparing their chains from the root. If one chain is a
         * prefix of the other, the ancestor comes first (-1 or 1). Otherwise the sibling indexes
         * at the first difference are subtracted: siblings at positions 1 and 3 under the same
         * part give -2. Errors in the index lookup give 0.
         */
        private fun compareByParentChain(a: ACParameterControllableSource, b: ACParameterControllableSource): Int {
            if (a == b) return 0
            val parentList_a = ArrayList<ACParameterControllableSource>()
            val parentList_b = ArrayList<ACParameterControllableSource>()
            collectParentChain(a, parentList_a)
            collectParentChain(b, parentList_b)

            var index = 0
            while (index < parentList_a.size && index < parentList_b.size) {
                if (parentList_a[index] != parentList_b[index]) break
                index++
            }
            if (index >= parentList_a.size) return -1
            else if (index >= parentList_b.size) return 1
            try {
                val oa = parentList_a[index]
                val ob = parentList_b[index]
                val indexA = oa.parent!!.indexOf(oa.guid)
                val indexB = ob.parent!!.indexOf(ob.guid)
                return indexA - indexB
            } catch (t: Throwable) {
                t.printStackTrace()
            }
            return 0
        }

        /**
         * Resolves a drawable GUID: null stays null and a remapped GUID wins. A GUID from the copy
         * data is kept, as is a destination art mesh GUID; anything else becomes null.
         */
        private fun remapDrawableGuid(remapper: IdRemapper, data: PartExportData, dstModel: CModel, guid: CDrawableGuid?): CDrawableGuid? {
            if (guid == null) return null
            val newGuid = remapper.guidMapping()[guid]
            if (newGuid != null) return newGuid as? CDrawableGuid
            if (data.copyObjects.any { it.guid == guid }) return guid
            return dstModel.allArtMeshes.firstOrNull { it.guid == guid }?.guid
        }

        /** アトラスから除外するモデルイメージか */
        private fun isRemovedAtlasEntry(pastedImageGuids: List<CModelImageGuid>, data: PartExportData, dstSource: CModelSource, guid: CModelImageGuid?): Boolean {
            // Null GUIDs are kept and pasted image GUIDs are removed. Any other entry is removed
            // unless a destination atlas already lists its current GUID, which is the replaced
            // GUID if there is one.
            if (guid == null) return false
            if (pastedImageGuids.contains(guid)) return true
            val currentGuid = data.tmp_changedModelImageGuid_OldToNewMap[guid] ?: guid
            return dstSource.textureManager.textureAtlases.none { atlas -> atlas.modelImages.any { it.modelImageGuid == currentGuid } }
        }

        /** 変形先をたどって最上位のオブジェクトを返す。途中でリスト外を参照していればnull */
        private fun remapOutsideTarget(list: List<ACParameterControllableSource>, source: ACParameterControllableSource): ACParameterControllableSource? {
            // Follows target deformer GUIDs through the list until one targets ROOT, and returns
            // null as soon as a target is not in the list. Example: mesh → D1 → ROOT with D1
            // listed returns D1.
            var current = source
            while (true) {
                val targetDeformerGuid = current.targetDeformerGuid
                if (targetDeformerGuid == CDeformerGuid.ROOT) return current
                current = list.firstOrNull { it.guid == targetDeformerGuid } ?: return null
            }
        }

        /**
         * ROOT counts as outside, and so does a target missing from the list.
         */
        private fun isTargetOutside(list: CArrayList<ACParameterControllableSource>, source: ACParameterControllableSource): Boolean {
            val targetDeformerGuid = source.targetDeformerGuid
            if (targetDeformerGuid == CDeformerGuid.ROOT) return true
            return list.firstOrNull { it.guid == targetDeformerGuid } == null
        }

        /**
         * ペースト時のID・GUIDのリマップ対応表を保持する。
         */
        class IdRemapper(private val dstModel: CModel, private val pasteData: PartExportData){
            private val dstSource = dstModel.source

            /** IDファクトリ(ID付番器) */
            private val idFactory = dstSource.handler.createIdManager()

            /** コピーデータのIDを使用済みにしたIDファクトリ */
            private val tmpIdFactory: IdManager

            /** IDのリマップ時のリマップ前〜後のIDのセット */
            private val idMap: HashMap<CParameterControllableId, CParameterControllableId> = HashMap()
            /** GUIDのリマップ時のリマップ前〜後のGUIDのセット */
            private val guidMap: HashMap<CParameterControllableGuid, CParameterControllableGuid> = HashMap()

            /**
             * The temporary manager is seeded with every copied object's ID.
             */
            init{
                val tmpIdFactory = dstSource.handler.createIdManager()
                pasteData.copyObjects.forEach { tmpIdFactory.addExistingId(it.id, false) }
                this.tmpIdFactory = tmpIdFactory
            }

            /**
             * Read-only view of the recorded GUID pairs; remapIds reads it only after all GUID
             * reassignments.
             */
            fun guidMapping() : Map<CParameterControllableGuid, CParameterControllableGuid>{
                return guidMap
            }
            /**
             * IDのリマップ時にリマップした元のIDと、先のIDのセットを保持する
             */
            fun recordId(oldId: CParameterControllableId, newId: CParameterControllableId) {
                idMap[oldId] = newId
            }

            /**
             * GUIDのリマップ時にリマップした元のGUIDと、先のGUIDのセットを保持する
             */
            fun recordGuid(oldGuid: CParameterControllableGuid, newGuid: CParameterControllableGuid) {
                guidMap[oldGuid] = newGuid
            }

            /** IDを新しくして、idMapに書き込み */
            fun assignId(newData: ACParameterControllableSource, newId: CParameterControllableId){
                // Sets the new ID with the type that fits the object's kind; a mismatched ID type
                // throws a ClassCastException. Unknown kinds throw in developer mode and otherwise
                // return without recording anything.
                val oldId = newData.id
                val assignedId: CParameterControllableId = when (newData) {
                    is ACDrawableSource -> {
                        newData.id = newId as CDrawableId; newData.id
                    }
                    is ACDeformerSource -> {
                        newData.id = newId as CDeformerId; newData.id
                    }
                    is ACAffecterSource -> {
                        newData.id = newId as CAffecterId; newData.id
                    }
                    is CPartSource -> {
                        newData.id = newId as CPartId; newData.id
                    }
                    is CAliasSource -> {
                        newData.id = newId as CAliasId; newData.id
                    }
                    else -> {
                        if (DebugUtil.isDeveloperMode()) {
                            throw UnsupportedOperationException("not implemented : " + newData.javaClass)
                        }
                        return
                    }
                }
                idMap[oldId] = assignedId
            }

            /** GUIDを新しくして、guidMapに書き込み */
            fun assignNewGuid(dataObject: ACParameterControllableSource)
            {
                // Gives the object a fresh GUID of its own kind and records old→new in guidMap.
                // Unknown kinds throw only in developer mode and otherwise are left unchanged.
                val oldGuid = dataObject.guid
                val newGuid: CParameterControllableGuid = when (dataObject) {
                    is ACDrawableSource -> {
                        dataObject.guid = CDrawableGuid(); dataObject.guid
                    }
                    is ACDeformerSource -> {
                        dataObject.guid = CDeformerGuid(); dataObject.guid
                    }
                    is ACAffecterSource -> {
                        dataObject.guid = CAffecterGuid(); dataObject.guid
                    }
                    is CPartSource -> {
                        dataObject.guid = CPartGuid(); dataObject.guid
                    }
                    is CAliasSource -> {
                        dataObject.guid = CAliasGuid(); dataObject.guid
                    }
                    else -> {
                        if (DebugUtil.isDeveloperMode()) {
                            throw UnsupportedOperationException("not implemented : " + dataObject.javaClass)
                        }
                        return
                    }
                }
                guidMap[oldGuid] = newGuid
            }
        }
    }

}
