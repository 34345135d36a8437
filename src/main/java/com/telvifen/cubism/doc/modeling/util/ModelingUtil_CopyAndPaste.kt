/*
 * Copies, cuts and pastes modeling objects through the pack's clipboard, and copies and pastes
 * object shapes as blend-shape data. Object copy puts the selected ids and PartExportData on a
 * CClipboardTransferable, and object paste reads that data back and passes it to
 * PartExportData.pasteExportData. Shape copy stores each selected object's interpolated and
 * calculated forms, together with per-point weights. Shape paste matches that data to the selected
 * objects, lets the user preview the blend in a dialog, reverts the preview through a GroupUndo
 * and then applies the final blend under one edit undo. The preview state lives in blendShapeState
 * and ReflectSettings, and pasteShape wraps all of this work in ReflectSettings.begin and end.
 */
package com.telvifen.cubism.doc.modeling.util

import app.text.Messages
import com.telvifen.core.IBlendable
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.affecter.glue.GlueSelection
import com.telvifen.cubism.doc.model.alias.CAlias
import com.telvifen.cubism.doc.model.deformer.ACDeformer
import com.telvifen.cubism.doc.model.deformer.autoYure.AutoYureDeformer
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformer
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformer
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPath
import com.telvifen.cubism.doc.model.extension.rotate3d.EditorHost
import com.telvifen.cubism.doc.model.parts.CPart
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.selection.clipboard.CClipboardData_BlendShape
import com.telvifen.cubism.doc.selection.clipboard.CClipboardTransferable
import com.telvifen.cubism.doc.selection.clipboard.PartExportData
import com.telvifen.cubism.doc.selection.clipboard.PasteOptions
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.check.ViewStateGate
import com.telvifen.doc.selection.IPointRef
import com.telvifen.inspector.AInspectableObject
import com.telvifen.inspector.AInspectableUiFactory
import com.telvifen.inspector.BooleanDef
import com.telvifen.inspector.CInspectableObjectDef
import com.telvifen.inspector.FloatDef
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.InspectableClass
import com.telvifen.inspector.ObjectDef
import com.telvifen.type.CParameterControllableGuid
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CButton
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.undo.GroupUndo
import com.telvifen.util.DebugUtil
import com.telvifen.util.UUConfig
import com.telvifen.util.UUOption
import com.telvifen.util.log.AppLogger

import java.awt.datatransfer.Clipboard

/**
 * Holds no per-call fields except blendShapeState, which lasts across calls, so each new preview
 * session resets it before its first preview.
 */
object ModelingUtil_CopyAndPaste {

    /**
     * 選択オブジェクトをクリップボードにコピーする
     * cut が true の場合は切り取る
     */
    fun copyOrCut(editMode: CModelingEditMode_Main, cut: Boolean) {
        // Flow: it widens the selection with child parts and glue targets, puts the ids and the
        // export data on the clipboard, and records the copied art meshes. When cut is true it
        // also removes the objects under an undo and refreshes the views. The selection refresh
        // and the final verify run in both cases.
        AppLogger.debug("copy")
        val modelSource = editMode.doc.modelSource
        // Runs the extra verify only when the development flag is on.
        if (DebugUtil.getCubismDevelopment()) {
            modelSource.verify(true)
        }

        // クリップボードにコピーする
        var selected = editMode.selector.getSelected()
        // With an empty selection nothing is copied, and the clipboard keeps its previous
        // contents.
        if (selected.isEmpty()) {
            return
        }
        // 選択アイテムに親パーツが含まれている場合
        if (selected.any { it.source is CPartSource }) {
            // 子要素も選択するかの確認ダイアログ表示
            val allChildren = selected.map { it.source }
                .expandWithChildren()
            // The list grows only when a selected part has descendants that are not already in the
            // list. For example, one part with two unselected art-mesh children gives 3 > 1, so
            // the user is asked. If all the children are already selected, the sizes are equal and
            // no prompt appears.
            if (allChildren.size > selected.size) {
                val result = UUOption.confirm(
                    Messages.getString("CUB3-1553")
                )
                // If the user declines, only the items that were originally selected are copied.
                if (result) {
                    allChildren.forEach {
                        // The isSelected guard keeps the same item from being selected twice.
                        if (!editMode.selector.isSelected(it.selection)) {
                            editMode.selector.select(it.selection)
                        }
                    }
                }
            }
        }

        // グルー選択の場合
        // 対象のアートメッシュA、Bも選択する。
        selected.filterIsInstance<GlueSelection>()
            .map { it.handler.glueSource() }
            .flatMap { listOf(it.targetArtMeshA, it.targetArtMeshB) }
            .forEach {
                // Both target art meshes of each glue are added, so a glue is copied together with
                // the meshes it joins. The check uses the selection that was read before the child
                // prompt.
                if (!editMode.selector.isSelected(it.selection)) {
                    editMode.selector.select(it.selection)
                }
            }

        // The selection is read again, so that the child parts and glue targets added above are
        // included in what is copied.
        selected = editMode.selector.getSelected()

        val transferable = CClipboardTransferable()
        // The transferable carries the source ids of every copied item.
        transferable.data.addAll(selected.map { it.handler.source.id })
        editMode.completePack.clipboard.setContents(transferable, null)
        // The export data is built from the widened list. It is attached to the transferable that
        // was already placed on the clipboard one line above.
        val copyData = PartExportData.createExportData(editMode, modelSource, selected.map { it.handler.source })

        // 保存
        transferable.setClipboardData(copyData, false)

        // Art-mesh sources among the copied items are passed to CopiedArtMeshes.update. This
        // happens on a plain copy and on a cut alike.
        selected.map { it.source }
            .filterIsInstance<CArtMeshSource>()
            .let { CopiedArtMeshes.update(it) }

        // 切り取りなら切り取り
        if (cut) {
            // undo開始
            val undo = editMode.beginEdit("Cut")

            // 削除処理（履歴付き）
            undo += modelSource.handler.removeObjects(
                selected.map { it.handler.source },
                modelSource.currentInstance!!
            )

            // undoコールバック
            undo.addUndoRedoListener { uuUndo ->
                val modelSource = editMode.doc.modelSource
                // This runs on every undo and redo of the cut. It repeats the refresh steps that
                // follow the removal, and it reads editMode.doc.modelSource fresh instead of using
                // the captured variable.
                modelSource.setup()
                modelSource.verify(true)
                modelSource.updateModelInstances()
                editMode.completePack.selectionForInspector.refreshInspector()
                editMode.completePack.updateInspector()
                editMode.completePack.repaintCanvas(true)
                EditorHost.update()
                AutoYureDeformer.refresh()
            }

            // Both the selector and the update manager are cleared, so no removed object stays
            // selected.
            editMode.selector.clearSelection()
            editMode.completePack.updateManager.clearSelection(editMode)
            editMode.notifyEdited()
            // A failed verify is only printed; the cut is still completed.
            try {
                editMode.doc.modelSource.verify(true)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
            // The same refresh order as the undo listener: model instances, inspector, canvas,
            // EditorHost, then AutoYureDeformer.
            editMode.doc.modelSource.updateModelInstances()
            editMode.completePack.selectionForInspector.refreshInspector()
            editMode.completePack.updateInspector()
            editMode.completePack.repaintCanvas(true)
            EditorHost.update()
            AutoYureDeformer.refresh()
            AppLogger.debug("--- cut end ---")
        }
        // 選択状態の更新
        editMode.completePack.updateManager.updateSelectionBySelectorSelected(
            editMode,
            true,
            true
        )
        // A final consistency check after the selection refresh. A failure here is printed and not
        // propagated.
        try {
            editMode.doc.modelSource.verify(true)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * [ACParameterControllableSource] の配列から、選択要素に含まれている親パーツの子パーツも含めてすべての要素を返す。
     */
    private fun List<ACParameterControllableSource>.expandWithChildren(): List<ACParameterControllableSource> {
        // The original items come first, then the descendants of each selected part, collected
        // depth-first in child order, with no duplicates.
        val result = ArrayList<ACParameterControllableSource>()
        result.addAll(this)
        // The loop walks a snapshot of the input list, so only parts that were originally selected
        // start a walk. Deeper parts are reached through the recursion in collectChildParts.
        for (source in this.toList()) {
            if (source is CPartSource) {
                collectChildParts(result, source)
            }
        }

        return result
    }

    /**
     * Recurses into every child part, even one that is already in result, so a selected sub-part
     * is walked again. The contains check keeps any entry from being added twice.
     */
    private fun collectChildParts(result: ArrayList<ACParameterControllableSource>, parent: CPartSource) {
        parent.children.forEach {
            if (!result.contains(it)) {
                result.add(it)
            }
            if (it is CPartSource) {
                collectChildParts(result, it)
            }
        }
    }


    /**
     * コピーしたオブジェクトを貼り付け
     */
    fun paste(editMode: CModelingEditMode_Main) {
        // Reads the clipboard, accepts only PartExportData and hands it to
        // PartExportData.pasteExportData. After that it resets the texture input and updates the
        // view state.
        AppLogger.debug("--- paste start ---")
        try {
            val modelSource = editMode.doc.modelSource
            val contents = editMode.completePack.clipboard.getContents(null)

            // An empty clipboard makes the paste end silently.
            if (contents == null) {
                // 中身がないので
                return
            }

            // 対応するデータ形式かどうかを判断する。
            if (!contents.isDataFlavorSupported(CClipboardTransferable.dataFlavor())) {
                // 違うので何もしない
                return
            }

            // Transferableから得る
            val data = contents.getTransferData(CClipboardTransferable.dataFlavor())
            // Any exception thrown from here on, including a failed cast, is caught below and only
            // printed.
            val dataList = (data as CClipboardTransferable).clipboardData()

            // Any other payload, such as the blend-shape data written by copyShape, shows a
            // message and is not pasted.
            if (dataList == null || dataList !is PartExportData) {
                // パーツ以外はペーストできない
                UUOption.showMessage(
                    Messages.getString("CUB3-0370")
                )
                return
            }

            // The paste uses default PasteOptions.
            val options = PasteOptions()
            PartExportData.pasteExportData(editMode, modelSource, dataList, options)

            // テクスチャ入力をリセット
            CEAppCtrl.getInstance().command_resetTextureInput()
            // 自動更新
            ViewStateGate.update(
                modelSource,
                ViewStateGate.current()
            )
            AppLogger.debug("--- paste end ---")
        } catch (e: Exception) {
            // Errors are printed only; the user sees no message.
            e.printStackTrace()
        }
    }

    /**
     * シェイプのコピー
     * 選択オブジェクトの形状（interpolated + calculated）をクリップボードにコピーする
     */
    fun copyShape(editMode: CModelingEditMode_Main) {
        // Builds one shape entry per selected object from that object's live model instance, then
        // replaces the clipboard contents with the ids and a CClipboardData_BlendShape.
        AppLogger.debug("copy shape")

        // Shapes are read from the model instance of the current modeling view, not from the
        // sources. Without a modeling view the method logs an error and stops.
        val model = (editMode.doc.completePack.currentViewContext as? CEViewContext_ModelingView)?.model
        if (model == null) {
            AppLogger.error(Messages.getString("CUB3-0373"))
            return
        }
        val selected = editMode.selector.getSelected()
        val clipboard = editMode.completePack.clipboard
        // An empty selection leaves the clipboard untouched. This check comes only after the model
        // check.
        if(selected.isEmpty()) return

        // The ids are stored the same way as in copyOrCut.
        val transferable = CClipboardTransferable().apply{
            data.addAll(selected.map { it.handler.source.id})
        }
        val clipboardASub = CClipboardData_BlendShape()
        selected.forEach {
            try {
                // Looks up the instance for the selection's guid in the current view's model.
                val obj = model.getObject(it.guid)
                if (obj == null) {
                    AppLogger.error(Messages.getString("CUB3-0374"))
                    // This return exits copyShape itself, not just the forEach. If any object is
                    // missing, nothing reaches the clipboard, even for the entries already
                    // collected.
                    return
                }

                val data = copyDataOf(obj)
                // Types that copyDataOf does not handle give null and are left out of the list.
                if(data != null ) clipboardASub.copyDataList().add(data)
            }catch (t: Throwable){
                t.printStackTrace()
            }
        }
        // The blend-shape data is attached before setContents runs.
        transferable.setClipboardData(clipboardASub,false)
        clipboard.setContents(transferable,null)
    }

    /**
     * Builds one weight per point of the instance. A point listed in the source's point-selection
     * weight map gets its mapped weight, and any other point gets 0. When no point is weighted,
     * every point gets 1.
     */
    private fun copyDataOf(param: ACParameterControllable): CClipboardData_BlendShape.AShapeCopyData? {
        val weightMap = param.source.selection
            .pointSelector
            .weightMap
        // Keeps only the weight entries whose point owner is an ACParameterControllableSource.
        val weightMap2 = weightMap.filter { it.key.owner is ACParameterControllableSource }

        val containsWeightMap = weightMap2.isNotEmpty()

        // Worked example with three points in allPointRefEx. If no point is weighted, the weights
        // are [1, 1, 1]. If only point 0 is weighted at 0.5, the weights are [0.5, 0, 0].
        val weight = param.allPointRefEx.map {
            if (weightMap2.isEmpty()) 1.0f else weightMap2[it] ?: 0.0f
        }.toFloatArray()

        // Picks the copy-data class from the runtime type. Each class receives the same forms,
        // weights and weight-map flag.
        return when (param) {
            is CArtMesh -> CClipboardData_BlendShape.ShapeCopy_ArtMeshPoint(param.interpolatedForm, param.calculatedForm, weight, containsWeightMap)
            is CWarpDeformer -> CClipboardData_BlendShape.ShapeCopy_WarpPoint(param.interpolatedForm, param.calculatedForm, weight, containsWeightMap)
            is CRotationDeformer -> CClipboardData_BlendShape.ShapeCopy_RotationPoint(param.interpolatedForm, param.calculatedForm, weight, containsWeightMap)
            is CArtPath -> CClipboardData_BlendShape.ShapeCopy_ArtPath(param.interpolatedForm, param.calculatedForm, weight, containsWeightMap)
            is CPart -> CClipboardData_BlendShape.ShapeCopy_Part(param.interpolatedForm, param.calculatedForm, weight, containsWeightMap)
            is CAlias -> CClipboardData_BlendShape.ShapeCopy_Alias(param.interpolatedForm, param.calculatedForm, weight, containsWeightMap)
            else -> {
                // Any other type is logged with its name and id, and null is returned.
                AppLogger.warn("shape copy not supported for ${param.source.localName} / ${param.source.id}")
                null
            }
        }
    }


    /**
     * シェイプ貼り付け
     */
    fun pasteShape(editMode: CModelingEditMode_Main, preview: Boolean) {

        // Reads the shape data and snapshots the targets. It then runs one of two preview dialogs,
        // applies the chosen blend under an undo and points the inspector at the affected
        // keyforms. ReflectSettings.begin and end bracket all of this work.
        try {
            val pack = editMode.completePack
            val model = (pack.currentViewContext as? CEViewContext_ModelingView)?.model
            if (model == null) {
                AppLogger.error(Messages.getString("CUB3-0373"))
                return
            }

            // All selected objects in the current model are candidates. Only those with matching
            // copy data become paste targets.
            val allSelected = editMode.selector.getAllSelectedObjects(model)

            val (copyDataList, pasteTargetList, error) = readShapeClipboard(pack.clipboard, allSelected)
            // An empty list means the clipboard could not be used. The returned error lambda then
            // shows the message that fits the reason.
            if(copyDataList.isEmpty()) {
                error()
                return
            }

            // For each target it keeps the live keyform (cacheForm), a copy of that keyform
            // (backupForm) and a copy of the interpolated form. Previews restore from backupForm,
            // and blending reads the interpolated copy.
            val pasteTargetCacheData = pasteTargetList.map {
                BlendShapeCacheData(
                    it.guid,
                    it.currentKeyform,
                    it.currentKeyform?.copy(),
                    it.interpolatedForm.copy()
                )
            }

            // Must be paired with ReflectSettings.end, which runs in the finally block.
            ReflectSettings.begin()

            // When preview is true, the settings dialog path runs. When preview is false, the
            // multi-paste path runs, and it opens a dialog only when the copy data has duplicate
            // group keys. Both paths return whether to apply, the weight and the target-to-data
            // map.
            val (needApply, blendShapeValue, blendMap) = if (preview) {
                applyBlendShapePaste(
                    allSelected.toList(),
                    copyDataList,
                    pasteTargetList,
                    model,
                    editMode,
                    pasteTargetCacheData
                )
            } else {
                previewMultiPaste(
                    allSelected.toList(),
                    copyDataList,
                    pasteTargetList,
                    model,
                    editMode,
                    pasteTargetCacheData
                )
            }

            var isReverse = false
            // Pairs whose point counts match are skipped. A mismatched pair sets isReverse if its
            // group's reflect settings still have a target match, and the skippable message is
            // then shown once after the loop.
            for ((dist, source) in blendMap) {
                if (source.hasSamePointSize(dist)) continue

                val settings = ReflectSettings.settingsFor(source.groupKey())
                if (settings.hasAnyTargetMatch()) isReverse = true
            }
            if (isReverse) {
                UUOption.showSkippableMessage(
                    Messages.getString("CUB3-4268"),
                    Messages.getString("CUBI-0003"),
                    "com.telvifen.cubism.doc.modeling.util.ModelingUtil_CopyAndPaste.skipRequiresSamePointSize",
                    true
                )
            }

            // Runs only when the dialog was confirmed with a non-empty map. The keyform undo
            // entries are created before applyShapeToForms changes any keyform.
            if (needApply) {
                val undo = editMode.beginEdit(Messages.getString("CUB3-0841"))
                blendMap.keys.forEach {
                    undo += it.source.handler.createUndo_forKeyformEdit(Messages.getString("CUB3-0377"))
                }
                // force is false here because the preview changes were already reverted by the
                // GroupUndo inside the dialog helpers.
                applyShapeToForms(blendMap, blendShapeValue, pasteTargetCacheData, false)
                // On undo and redo, the inspector, the model instances and the canvas are
                // refreshed.
                undo.addUndoRedoListener { mg ->
                    pack.selectionForInspector.refreshInspector()
                    pack.updateInspector()
                    editMode.doc.modelSource.updateModelInstances()
                    pack.repaintCanvas()
                }
                editMode.notifyEdited()
            }

            // This runs even when nothing was applied. The inspector then shows the sources of the
            // cached keyforms, and targets without a current keyform are skipped.
            val inspectorSelection = pack.selectionForInspector
            val selection = ArrayList<ACParameterControllableSource>()
            pasteTargetCacheData.forEach {
                val source = it.cacheForm?.source ?: return@forEach
                selection.add(source)
            }
            inspectorSelection.setSelections(selection)
            pack.updateInspector()
            editMode.doc.modelSource.updateModelInstances()
            pack.repaintCanvas()
        } catch (e: Exception) {
            // Exceptions are printed only, and ReflectSettings.end still runs.
            e.printStackTrace()
        } finally {
            ReflectSettings.end()
        }

    }

    /**
     * Returns the copy data, the selected objects that have matching data and an error action. On
     * failure both lists are empty.
     */
    private fun readShapeClipboard(
        clipboard: Clipboard,
        allSelected: List<ACParameterControllable>
    ): Triple<List<CClipboardData_BlendShape.AShapeCopyData>, List<ACParameterControllable>, () -> Unit> {

        // There are two messages: one for missing or foreign clipboard data, and one for data that
        // matches no selected object.
        val newError: () -> Unit = { UUOption.showMessage(Messages.getString("CUB3-0375")) }
        val newErrorExcept: () -> Unit = { UUOption.showMessage(Messages.getString("CUB3-4269")) }

        val contents = clipboard.getContents(null)
            ?: return Triple(emptyList(), emptyList(), newError)

        if (!contents.isDataFlavorSupported(CClipboardTransferable.dataFlavor()))
            return Triple(emptyList(), emptyList(), newError)

        // Transferableから得る
        val data = contents.getTransferData(CClipboardTransferable.dataFlavor())

        // コピーデータの一覧を取得する
        val clipboardASub = (data as CClipboardTransferable).clipboardData() as? CClipboardData_BlendShape
            ?: return Triple(emptyList(), emptyList(), newError)

        // 貼り付け先が存在するデータ一覧を取得
        val pasteTargetList = allSelected.filter { clipboardASub.findCopyData(it) != null }

        // Paste targets are the selected objects for which findCopyData returns an entry.
        if (pasteTargetList.isEmpty())
            return Triple(emptyList(), emptyList(), newErrorExcept)

        // On success the error action does nothing.
        return Triple(clipboardASub.copyDataList(), pasteTargetList, {})

    }

    /**
     * Entries are first made unique by distinctKey, and then counted per groupKey. Two different
     * entries that share group G give true. The same entry listed twice has one distinctKey, so it
     * is counted once and gives false.
     */
    private fun hasDuplicateKeys(copyDataList: Collection<CClipboardData_BlendShape.AShapeCopyData>): Boolean {
        val existsIds = HashSet<Any>()
        val distinct = ArrayList<CClipboardData_BlendShape.AShapeCopyData>()
        for (copyData in copyDataList) {
            val added = existsIds.add(copyData.distinctKey())
            if (added) distinct.add(copyData)
        }
        return distinct.groupingBy { it.groupKey() }.eachCount().any { 1 < it.value}
    }

    /**
     * 複数貼り付け
     */
    private fun previewMultiPaste(
        allSelected: List<ACParameterControllable>,
        copyDataList: List<CClipboardData_BlendShape.AShapeCopyData>,
        pasteTargetList: List<ACParameterControllable>,
        model: CModel,
        editMode: CModelingEditMode_Main,
        pasteTargetCacheData: List<BlendShapeCacheData>
    ): Triple<Boolean, Float, Map<ACParameterControllable, CClipboardData_BlendShape.AShapeCopyData>> {

        // Saved so that the point selection changed by the preview can be restored afterwards.
        val savedPointSelection = editMode.selector.getSelectedPoints()

        val blendMap = LinkedHashMap<ACParameterControllable, CClipboardData_BlendShape.AShapeCopyData>()

        // Without duplicate group keys the mapping is automatic and no dialog is shown.
        val useDialog = hasDuplicateKeys(copyDataList)
        if (!useDialog) {
            copyDataList.forEach { copyData ->
                pasteTargetList.forEach { targetData ->

                    if(copyData.canPasteTo(targetData)){
                        // If several copy entries fit the same target, the last one in
                        // copyDataList wins.
                        blendMap[targetData] = copyData
                    }
                }
            }
        } else {
            // Collects keyform-edit undo entries for every selected object, so that undo.undo
            // below reverts whatever the previews changed.
            val undo = GroupUndo(Messages.getString("CUB3-0841") + "(preview)")
            allSelected.forEach {
                undo += it.source.handler.createUndo_forKeyformEdit(Messages.getString("CUB3-0377"))
            }

            // The reset makes the first preview compare against an empty state, so it always
            // applies.
            blendShapeState.reset()
            val bd = MultiPasteOptions(
                copyDataList,
                allSelected,
                Messages.getString("CUB3-4064"),
                previewUpdate = { blendMap, show, selection ->
                    applyBlendShapes(
                        editMode.completePack,
                        model,
                        editMode,
                        1f,
                        blendMap,
                        pasteTargetCacheData,
                        show,
                        selection
                    )
                })
            // The dialog previews at a fixed weight of 1 through applyBlendShapes and returns the
            // map the user chose.
            val outMap = MultiPasteDialog.show(bd)
            // Reverts the preview changes before the caller applies the final blend.
            undo.undo()
            // The previews replace the selection, so the original objects and their saved points
            // are selected again.
            editMode.selector.clearSelection()
            allSelected.forEach {
                editMode.selector.addSelected(it.source)
            }
            editMode.selector.addAllSelectedPoint(savedPointSelection)

            blendMap.putAll(outMap)
        }

        // The weight is always 1 on this path. Apply is requested only when the map is not empty.
        return Triple(blendMap.isNotEmpty(), 1f, blendMap)
    }

    /**
     * A snapshot of one paste target, keyed by guid. cacheForm is the live keyform, which is null
     * when there is no current keyform. backupForm is the keyform as it was before the previews,
     * and beforeApplyInterpolatedForm is the interpolated form passed to applyBlending.
     */
    internal data class BlendShapeCacheData(
        val guid: CParameterControllableGuid,
        val cacheForm: ACForm?,
        val backupForm: ACForm?,
        val beforeApplyInterpolatedForm: ACForm?
    )

    /**
     * Remembers the last preview that was applied, so that calls with the same map, weight and
     * selection flag skip the reapply and the repaint.
     */
    private object blendShapeState {
        var weight = 0f
        var needsUpdate = false
        var showSelection: Boolean? = null
        var blendMap: Map<ACParameterControllable, CClipboardData_BlendShape.AShapeCopyData> = emptyMap()
        /**
         * Zero weight and an empty map mean "nothing applied", and a null selection flag forces
         * the next call to rebuild the selection.
         */
        fun reset() {
            weight = 0f
            needsUpdate = false
            showSelection = null
            blendMap = emptyMap()
        }
    }

    /**
     * Shows the settings dialog with live preview. It then reverts the preview through a GroupUndo
     * and restores the object and point selection before it returns the dialog's result.
     */
    private fun applyBlendShapePaste(
        allSelected: List<ACParameterControllable>,
        copyDataList: List<CClipboardData_BlendShape.AShapeCopyData>,
        pasteTargetList: List<ACParameterControllable>,
        model: CModel,
        editMode: CModelingEditMode_Main,
        pasteTargetCacheData: List<BlendShapeCacheData>
    ): Triple<Boolean, Float, Map<ACParameterControllable, CClipboardData_BlendShape.AShapeCopyData>> {

        val savedPointSelection = editMode.selector.getSelectedPoints()

        // Without duplicates, only copy entries that fit a target are kept, and an entry appears
        // once for each target it fits. With duplicates, every entry is passed on so the user can
        // choose.
        val filtered = if (!hasDuplicateKeys(copyDataList)) {
            val matched = ArrayList<CClipboardData_BlendShape.AShapeCopyData>()
            copyDataList.forEach { copyData ->
                pasteTargetList.forEach {
                    if (copyData.canPasteTo(it)) {
                        matched.add(copyData)
                    }
                }
            }
            matched
        }else {
            copyDataList
        }

        // The undo entries are created before the dialog's first preview, so undo.undo can revert
        // all previewed changes.
        val undo = GroupUndo(Messages.getString("CUB3-0841") + "(preview)")
        allSelected.forEach {
            undo += it.source.handler.createUndo_forKeyformEdit(Messages.getString("CUB3-0377"))
        }

        val (needApply, blendShapeValue, blendMap) =
            showBlendShapeSettingDialog(editMode, model, filtered, allSelected, pasteTargetCacheData)

        // Reverts the previews whether the dialog was confirmed or cancelled.
        undo.undo()

        editMode.selector.clearSelection()
        allSelected.forEach {
            editMode.selector.addSelected(it.source)
        }
        editMode.selector.addAllSelectedPoint(savedPointSelection)

        return Triple(needApply, blendShapeValue, blendMap)
    }

    /**
     * プレビュー用にシェイプを適用し、選択表示を更新する
     */
    private fun applyBlendShapes(
        pack: CECompletePack,
        model: CModel,
        editMode: CModelingEditMode_Main,
        blendShapeValue: Float,
        blendMap: Map<ACParameterControllable, CClipboardData_BlendShape.AShapeCopyData>,
        pasteTargetCacheData: List<BlendShapeCacheData>,
        show : Boolean,
        selection: Boolean
    ) {

        // キャッシュ更新用
        if (show) {
            // 更新必要性
            if (blendShapeState.blendMap != blendMap ||
                blendShapeState.weight != blendShapeValue
            ) {
                // force is true, so each preview starts from the backup keyforms and the weights
                // do not pile up. For example, a preview at 0.5 followed by one at 0.8 leaves 0.8,
                // not a combination of both.
                applyShapeToForms(blendMap, blendShapeValue, pasteTargetCacheData, true)
                blendShapeState.weight = blendShapeValue
                blendShapeState.blendMap = blendMap
                blendShapeState.needsUpdate = true
            }
        } else {
            if (blendShapeState.blendMap.isNotEmpty() ||
                blendShapeState.weight != 0f
            ) {
                // Hiding the preview restores the backups and applies weight 0, so the targets
                // show their original shape.
                applyShapeToForms(blendMap, 0f, pasteTargetCacheData, true)
                blendShapeState.weight = 0f
                blendShapeState.blendMap = emptyMap()
                blendShapeState.needsUpdate = true
            }
        }

        // The selection is rebuilt only when the flag changes, not when only the map or the weight
        // changes.
        if (blendShapeState.showSelection != selection) {
            when (selection) {
                true -> {
                    editMode.selector.clearSelection()
                    blendMap.forEach {
                        // Map keys that have no instance in the model are skipped.
                        val instance = model.getObject(it.key.guid) ?: return@forEach
                        val allPointRefEx = instance.allPointRefEx

                        editMode.selector.addSelected(instance.source)
                        // Copy data that carried a weight map sets the point selection to its
                        // weights, as filtered by the group's reflect settings. The weight at
                        // index i goes to the i-th point of allPointRefEx.
                        if (it.value.containsWeightMap())
                        {
                            val formSelect = it.key.source.selection.pointSelector
                            formSelect.clear()
                            val settings = ReflectSettings.settingsFor(it.value.groupKey())
                            val filteredWeight100 = it.value.weights(settings)
                            filteredWeight100.forEachIndexed { fidx, f ->
                                formSelect.add(allPointRefEx[fidx] as IPointRef, f, false)
                            }
                        }
                    }
                }
                else -> {
                    editMode.selector.clearSelection()
                }
            }
            blendShapeState.needsUpdate = true
            blendShapeState.showSelection = selection
        }

        // The model update and repaint run at most once per call, and only after something
        // changed.
        if (blendShapeState.needsUpdate) {
            model.source.updateModelInstances()
            pack.repaintCanvas()
            blendShapeState.needsUpdate = false
        }
    }

    /**
     * Backs the inspector dialog. The hidden properties carry the context, and the setters of
     * BlendSetting and OptionSetting call preview, so every edit in the dialog shows at once.
     */
    @InspectableClass
    internal class BlendShapeSetting(
        @property:HideInInspector
        val defaultCopyDataList: Collection<CClipboardData_BlendShape.AShapeCopyData>,
        @property:HideInInspector
        val defaultPasteTargetList: Collection<ACParameterControllable>,
        @property:HideInInspector
        val completePack: CECompletePack,
        @property:HideInInspector
        val model: CModel,
        @property:HideInInspector
        val editModeMain: CModelingEditMode_Main,
        @property:HideInInspector
        val cache: List<BlendShapeCacheData>,
    ) {

        @ObjectDef(name = "##CUB3-0379", titledBorder = true, order = 100)
        val blendSetting: BlendSetting = BlendSetting(this)

        @ObjectDef(name = "##CUBI-0364", titledBorder = true, order = 200)
        val optionSetting: OptionSetting = OptionSetting(this)

        @CInspectableObjectDef(hideLabel = true, order = 300)
        val changeBlendMap: MultiPasteDialogButton = MultiPasteDialogButton(this)

        /**
         * Starts from MultiPasteDialog.defaultBlendMap. It is only read when a preview runs and
         * when the result is returned.
         */
        @HideInInspector
        var blendMap: Map<ACParameterControllable, CClipboardData_BlendShape.AShapeCopyData> =
            MultiPasteDialog.defaultBlendMap(defaultCopyDataList, defaultPasteTargetList)

        /**
         * Converts the percent field into a blend factor, so 100 becomes 1.0 and -50 becomes -0.5.
         */
        @HideInInspector
        val weight01: Float
            get() = blendSetting.weight100 * 0.01f

        /**
         * Assigning the properties runs their setters, so loading triggers previews. A failure
         * while loading is printed, and the remaining values keep their defaults.
         */
        fun load()
        {
            try {
                // The stored value is read as Number and converted to Float.
                blendSetting.weight100 = (UUConfig.get(CONFIG_KEY + "weight100", blendSetting.weight100) as Number).toFloat()
                optionSetting.showPreview = UUConfig.get(CONFIG_KEY + "showPreview", optionSetting.showPreview)
                optionSetting.showSelection = UUConfig.get(CONFIG_KEY + "showSelection", optionSetting.showSelection)
            }catch (t: Throwable){
                t.printStackTrace()
            }
        }

        /**
         * Called only when the dialog returns true. The keys are CONFIG_KEY followed by the
         * property name.
         */
        fun save()
        {
            try {
                UUConfig.put(CONFIG_KEY + "weight100", blendSetting.weight100)
                UUConfig.put(CONFIG_KEY + "showPreview", optionSetting.showPreview)
                UUConfig.put(CONFIG_KEY + "showSelection", optionSetting.showSelection)
            }catch (t: Throwable){
                t.printStackTrace()
            }
        }

        /**
         * Forwards to applyBlendShapes with this dialog's pack, model, edit mode and cache.
         */
        fun preview(
            weight : Float,
            blendMap : Map<ACParameterControllable, CClipboardData_BlendShape.AShapeCopyData>,
            show : Boolean,
            selection : Boolean
        ){
            applyBlendShapes(
                completePack,
                model,
                editModeMain,
                weight,
                blendMap,
                cache,
                show,
                selection
            )
        }

        @InspectableClass
        class BlendSetting(
            @property:HideInInspector
            val setting: BlendShapeSetting,
        ) {
            @FloatDef(
                name = "##CUB3-0381",
                order = 100,
                min = -10000f,
                max = 10000f,
                sliderStep = 1f,
                decimalPlace = 0,
            )
            /**
             * The range of -10000 to 10000 percent allows factors from -100 to 100. Each change
             * previews the blend at the new weight.
             */
            var weight100: Float = 0f
                set(value) {
                    field = value
                    setting.preview(
                        setting.weight01,
                        setting.blendMap,
                        setting.optionSetting.showPreview,
                        setting.optionSetting.showSelection
                    )
                }
        }

        @InspectableClass
        class OptionSetting(
            @property:HideInInspector
            val setting: BlendShapeSetting,
        ) {

            @BooleanDef(name = "##CUB3-0382", order = 200)
            var showSelection: Boolean = true
                set(value) {
                    // The preview uses the new showSelection value together with the current
                    // weight, map and preview flag.
                    field = value
                    setting.preview(
                        setting.weight01,
                        setting.blendMap,
                        setting.optionSetting.showPreview,
                        showSelection
                    )
                }

            @BooleanDef(name = "##CUBI-0795", order = 300)
            var showPreview: Boolean = true
                set(value) {
                    // The preview uses the new showPreview value together with the current weight,
                    // map and selection flag.
                    field = value
                    setting.preview(
                        setting.weight01,
                        setting.blendMap,
                        showPreview,
                        setting.optionSetting.showSelection
                    )
                }
        }

        /**
         * Adds a button row to the inspector. The row holds a button only when the copy data has
         * duplicate group keys.
         */
        @InspectableClass
        class MultiPasteDialogButton(
            val setting: BlendShapeSetting,
        ) : AInspectableObject() {

            override fun createInspectableUi(): AInspectableUiFactory<MultiPasteDialogButton> {
                return MultiPasteButtonUiFactory(this)
            }

            private class MultiPasteButtonUiFactory (
                val parent: MultiPasteDialogButton,
            ) : AInspectableUiFactory<MultiPasteDialogButton>() {
                /**
                 * Without duplicate keys the widget is an empty box.
                 */
                override val widget = CHBox().apply {
                    if (hasDuplicateKeys(this@MultiPasteButtonUiFactory.parent.setting.defaultCopyDataList))
                    {
                        val button = CButton(Messages.getString("CUB3-4069"))
                        button.addOnAction(BlendShapePreviewClickHandler(this@MultiPasteButtonUiFactory.parent))
                        setHgrow(button, FillPolicy.ALWAYS)
                        +button
                    }
                }

                /**
                 * The widget has no state to refresh.
                 */
                override fun updateWidget() {

                }
            }
        }

        companion object {
            /**
             * Stored keys look like blend_shape_setting_weight100.
             */
            private const val CONFIG_KEY : String ="blend_shape_setting_"
        }
    }

    private fun showBlendShapeSettingDialog(
        editMode: CModelingEditMode_Main,
        model: CModel,
        copyDataList: Collection<CClipboardData_BlendShape.AShapeCopyData>,
        pasteTargetList: Collection<ACParameterControllable>,
        cache: List<BlendShapeCacheData>
    ): Triple<Boolean, Float, Map<ACParameterControllable, CClipboardData_BlendShape.AShapeCopyData>> {
        // Builds and loads the settings, shows a first preview, and then runs the modal dialog. It
        // returns the dialog result, the final weight and the final map.
        val completePack = editMode.completePack

        val setting =
            BlendShapeSetting(copyDataList, pasteTargetList, completePack, model, editMode, cache)
        setting.load()
        // The reset and the weight assignment make the first preview depend only on the map. A
        // non-empty map is applied, and an empty map is skipped.
        var weight01 = setting.weight01
        blendShapeState.reset()
        blendShapeState.weight = weight01
        setting.preview(
            weight01,
            setting.blendMap,
            setting.optionSetting.showPreview,
            setting.optionSetting.showSelection
        )
        editMode.doc.modelSource.updateModelInstances()
        completePack.repaintCanvas()
        // The settings are saved only when this returns true. The weight and map are returned
        // either way.
        val result = UUOption.showInspectableDialog(
            Messages.getString("CUB3-0379"),
            setting,
            null,
            null,
            null,
            BoundsKeyManager.BoundsKey.ModelingUtil_CopyAndPaste
        )
        if(result) setting.save()
        return Triple(result, setting.weight01, setting.blendMap)
    }

    private fun applyShapeToForms(
        blendMap: Map<ACParameterControllable, CClipboardData_BlendShape.AShapeCopyData>,
        weight01: Float,
        pasteTargetCacheData: List<BlendShapeCacheData>,
        force : Boolean
    ) {

        // With force set, each cached keyform is interpolated fully toward its backup, which
        // undoes any earlier preview.
        if (force) {
            pasteTargetCacheData.forEach {
                it.cacheForm?.interpolate(it.backupForm as IBlendable, 1f)
            }
        }

        val before = LinkedHashMap<ACParameterControllable, CClipboardData_BlendShape.AShapeCopyData>()
        val after = LinkedHashMap<ACParameterControllable, CClipboardData_BlendShape.AShapeCopyData>()

        // Deformers are blended first, and all other objects after them.
        blendMap.forEach {
            if (it.key is ACDeformer) {
                before[it.key] = it.value
            } else {
                after[it.key] = it.value
            }
        }

        // デフォーマーのみ親をたどってソートする
        val beforeSorted = before.toSortedMap { a, b -> compareByDeformerDepth(a, b) }
        // Deformers go parents first, and model instances are updated after each one, so a child
        // deformer is blended on its parent's result. The other objects are applied without those
        // updates.
        applyWeightedShapes(pasteTargetCacheData, weight01, beforeSorted,true)

        applyWeightedShapes(pasteTargetCacheData, weight01, after, false)
    }

    /**
     * For each target it prepares the reflect settings and the source form, then blends that form
     * into the target's current keyform.
     */
    private fun applyWeightedShapes(
        pasteTargetCacheData: List<BlendShapeCacheData>, weight01: Float,
        mapChanged: Map<ACParameterControllable, CClipboardData_BlendShape.AShapeCopyData>,
        flipIfNeed: Boolean
    ) {
        mapChanged.map { blend ->
            val form = pasteTargetCacheData.firstOrNull {it.guid == blend.key.guid }
            // Null when the target has no cache entry.
            val cacheForm = form?.beforeApplyInterpolatedForm
            val settings = ReflectSettings.settingsFor(blend.value.groupKey())
            // Copy data with a weight map resets the blend properties. A point-count mismatch
            // clears the target flags, so reflection cannot use a mismatched layout.
            if (blend.value.containsWeightMap()) settings.resetBlendProperties()
            if (!blend.value.hasSamePointSize(blend.key)) settings.clearTargetFlags()

            // A converted form is used when any flag is set; otherwise a plain copy of the copied
            // form is used.
            val beforeForm = if (settings.hasAnyFlagged()) {
                blend.value.convertedForm(settings, blend.key)
            } else {
                blend.value.copiedForm()!!
            }

            // The per-point weights are filtered by the same settings.
            val cIndices = blend.value.weights(settings)
            // A target without a current keyform is left unchanged.
            blend.key.currentKeyform?.applyBlending(
                beforeForm,
                weight01,
                cIndices,
                settings,
                cacheForm
            )
            if (flipIfNeed) blend.key.source.modelSource.updateModelInstances()
        }
    }

    /**
     * Matches by guid against every parent deformer of the source.
     */
    private  fun isDescendantOf(
        source: ACParameterControllableSource,
        ancestorCandidate: ACParameterControllableSource
    ): Boolean {
        return source.allParentDeformers.any { it.guid == ancestorCandidate.guid }
    }

    private fun compareByDeformerDepth(a: ACParameterControllable, b: ACParameterControllable): Int {
        return when {
            // Ordering used for the deformer-only map: an ancestor sorts before its descendants,
            // so parents get their blended shape first. Unrelated pairs are ordered by deformer
            // depth and then by guid text, which keeps the order a consistent total order.
            a.guid == b.guid -> 0

            // a が b の子孫（bがaの先祖） → aは下にあるべき → 後にする
            isDescendantOf(a.source, b.source) -> 1

            // b が a の子孫（aがbの先祖） → bは下にあるべき → 後にする
            isDescendantOf(b.source, a.source) -> -1

            // 無関係な場合は階層の深さ、次に guid で順序を決める
            else -> {
                // For example, an unrelated deformer with 1 parent sorts before one with 2
                // parents. At equal depth the guid text decides, so distinct guids never compare
                // as 0.
                val depth = a.source.allParentDeformers.count().compareTo(b.source.allParentDeformers.count())
                if (depth != 0) depth else a.guid.toString().compareTo(b.guid.toString())
            }
        }
    }

}
