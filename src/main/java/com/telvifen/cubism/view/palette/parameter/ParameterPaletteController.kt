/*
 * Drives the parameter palette's key edits on a modeling document: adding, removing, reversing,
 * renumbering and moving parameter keys on keyform grids and morph targets, and selecting the
 * objects that carry them. Most editing commands follow one order: require a
 * CModelingEditMode_Main, open an edit with beginEdit, push undo snapshots for each object before
 * changing it, refresh extended interpolation, close the edit with endEditDefault so every touched
 * object gets onModified, then invoke onChanged. The companion holds the shared checks and
 * queries: binding limits, key collection, usage tests, and value sync across modeling views. It
 * also holds two hint flags that all instances share, and resetHints turns them back on before a
 * key addition. pack must be assigned before any command runs.
 */
package com.telvifen.cubism.view.palette.parameter

import app.text.Messages
import com.telvifen.cubism.doc.gameData.physics.CPhysicsInput
import com.telvifen.cubism.doc.gameData.physics.CPhysicsOutput
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.EffectParameterType
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.interpolator.KeyformGridSource
import com.telvifen.cubism.doc.model.interpolator.KeyformUtils
import com.telvifen.cubism.doc.model.interpolator.extendedInterpolation.ExtendedInterpolationActions
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetBlendWeightConstraintSet
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetParameterUtils
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetPhysicsUtils
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetUtils
import com.telvifen.cubism.doc.model.param.CParameter
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.param.CParameterSourceSet
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.limit.BindingLimit
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.type.CColor
import com.telvifen.type.CInsets
import com.telvifen.type.CParameterGuid
import com.telvifen.type.CSize
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.Priority
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CSimpleTableModel
import com.telvifen.ui.control.CTable
import com.telvifen.ui.swingImpl.SwingTable
import com.telvifen.ui.window.BaseWindow
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.DialogLauncher
import com.telvifen.ui.window.OkCancelDialog
import com.telvifen.undo.GroupUndo
import com.telvifen.util.MathUtil
import com.telvifen.util.UUOption
import com.telvifen.util.WindowUtils

import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.JLabel
import javax.swing.SwingConstants
import javax.swing.table.DefaultTableCellRenderer

/**
 * パラメータパレットのコントローラークラス
 */
@NotSerializableClass
class ParameterPaletteController {

    /**
     * Backing field for pack; it stays null until pack or setPack is assigned.
     */
    private var _pack: CECompletePack? = null
    /**
     * Reading pack before it is assigned throws a NullPointerException from the !! in the getter.
     * Every command that reads the edit mode or the current document therefore depends on setPack
     * having been called first.
     */
    var pack: CECompletePack
        get() = _pack!!
        /**
         * The JVM name is changed because the default setter would have the same JVM signature as
         * the explicit setPack function below, and the class would not compile.
         */
        @JvmName("packValue") set(value) {
            _pack = value
        }

    /**
     * Java-style setter kept beside the property; it assigns through the renamed property setter.
     */
    fun setPack(pack: CECompletePack) {
        this.pack = pack
    }

    /**
     * Renamed for the same reason as pack: the default setter would clash with setOnChanged on the
     * JVM.
     */
    @set:JvmName("onChanged_")
    var onChanged: () -> Unit = {}

    /**
     * Registers the callback that the editing and selecting commands invoke when they finish,
     * after endEditDefault wherever an edit was opened.
     */
    fun setOnChanged(f: () -> Unit) {
        onChanged = f
    }

    /**
     * キーを追加する。
     */
    fun addKeys(
        keys: List<Float>,
        parameter: CParameterSource,
        objects: List<ACParameterControllableSource>?,
        modelToShowLimitDialog: CModel?,
    ) {
        // A null or empty object list ends here, before any edit is opened, so no empty undo step
        // is recorded.
        if (objects.isNullOrEmpty()) return

        // Outside the main modeling edit mode the command does nothing and onChanged is not
        // called.
        val currentMode = pack.currentEditMode as? CModelingEditMode_Main ?: return
        // Everything pushed into this group until endEditDefault becomes one undoable step named
        // "Add keys".
        val undo = currentMode.beginEdit("Add keys")

        // For a morph target parameter, MorphTargetUtils works on the objects first and writes its
        // undo into the same group, before the keyform grid snapshots are taken.
        val isMorphTargetParameter = parameter.isMorphTarget
        if (isMorphTargetParameter) {
            MorphTargetUtils.addKeysWithUndo(objects, undo)
        }

        // Each object's keyform grid snapshot is pushed before addKeysWithUndo changes the grid,
        // so undo restores the grids as they were before the command.
        objects.forEach { undo.plusAssign(it.handler.createUndo_forKeyformGridSourceEdit()) }
        // showDialog keeps its default of true here, so adding keys from the palette can show the
        // limit prompts.
        addKeysWithUndo(keys, parameter, objects, modelToShowLimitDialog, undo)

        // The per-object onModified notification runs as the callback of endEditDefault; onChanged
        // follows only after the edit is closed.
        currentMode.endEditDefault {
            objects.forEach { it.onModified() }
        }
        onChanged()
    }

    /**
     * undoによる元に戻す処理が正常に行えるような在り方でキーを追加する。
     */
    fun addKeysWithUndo(
        keys: List<Float>,
        parameter: CParameterSource,
        objects: List<ACParameterControllableSource>,
        modelToShowLimitDialog: CModel? = null,
        undo: GroupUndo,
        showDialog: Boolean = true,
    ) {
        // バインディング数制限
        if (checkBindingLimit(listOf(parameter), objects)) return

        // ダイアログ表示フラグをリセット
        if (showDialog) resetHints()

        // リピートパラメータだったときの情報
        if (parameter.isRepeat) {
            // The message appears when at least one object has no binding for the repeat parameter
            // yet, meaning the addition creates a new binding there. If every object is already
            // bound, nothing is shown.
            if (objects.any { it.keyformGridSource.findKeyformBinding(parameter.guid) == null }) {
                UUOption.showInformation(
                    Messages.translate("CUB3-1105"),
                    Messages.translate("CUB3-1106"),
                )
            }
        }

        // 各オブジェクトのキーフォームバインディング数の上限をチェックする
        val canAddKeys = objects.all { obj ->
            keys.all { checkKeyformBindingLimit(obj.keyformGridSource, parameter.guid) }
        }
        // The limit check runs once per key for each object, always with the same grid and guid,
        // so the first call that meets a prompt may show it. Once the user confirms,
        // setShowOverlapHint(false) keeps the later calls silent. If any call returns false
        // because the overlap prompt was cancelled, no keys are added to any object, although
        // interpolation is still refreshed below.
        if (canAddKeys) {
            KeyformUtils.addKeys(objects, KeyformUtils.ParameterKeys(parameter, keys), modelToShowLimitDialog, undo)
        }
        // Interpolation is refreshed even when nothing was added. The caller owns the undo group
        // and closes the edit.
        ExtendedInterpolationActions.refreshInterpolation(objects, true)
        ExtendedInterpolationActions.runNecessaryInterpolate(pack)
    }

    /**
     * キーを削除する。
     */
    fun removeKeys(key: Float, parameter: CParameterSource, filteredObjects: List<ACParameterControllableSource>?) {
        // A null or empty list ends the command without a message and without opening an edit.
        if (filteredObjects == null) return
        if (filteredObjects.isEmpty()) return

        // リピートパラメータの最小値・最大値のキーは削除できない
        if (parameter.isRepeat && (parameter.minValue == key || parameter.maxValue == key)) {
            // Example: for a repeat parameter with range -30..30, removing key -30 or key 30 stops
            // here with a message and no edit, while removing key 0 continues.
            UUOption.showInformation(
                Messages.translate("CUB3-1107"),
                Messages.translate("CUB3-1108"),
            )
            return
        }

        val currentEditMode = pack.currentEditMode as? CModelingEditMode_Main ?: return
        val undo = currentEditMode.beginEdit("Remove Keys")

        // Each object's grid snapshot is pushed before its key is removed. An exception thrown for
        // one object is caught and the loop moves on to the next. Morph target keys at the same
        // value are removed through MorphTargetUtils in either case.
        filteredObjects.forEach { drawableSource ->
            try {
                undo.plusAssign(drawableSource.handler.createUndo_forKeyformGridSourceEdit())
                drawableSource.keyformGridSource.removeKey(key, parameter.guid)
            } catch (e: Throwable) {
            }
            MorphTargetUtils.removeKeys(drawableSource, parameter.guid, key, undo)
        }
        // Interpolation is refreshed after all the removals and before the edit closes, so the
        // refreshed state is part of the same edit.
        ExtendedInterpolationActions.refreshInterpolation(filteredObjects, true)
        ExtendedInterpolationActions.runNecessaryInterpolate(pack)

        currentEditMode.endEditDefault {
            filteredObjects.forEach { it.onModified() }
        }
        onChanged()
    }

    /**
     * パラメータに紐づいたキーを選択する。
     */
    fun selectParameterKeys(parameter: CParameterSource): Boolean {
        // Returns false without touching the selection when the current document is not a modeling
        // document or the mode is not the main modeling mode. A return of true means the selection
        // was replaced.
        val modelingDocument = pack.currentDoc as? CModelingDocument ?: return false
        val currentMode = modelingDocument.currentEditMode as? CModelingEditMode_Main ?: return false
        val selector = currentMode.selector
        val model = modelingDocument.modelSource

        // The selection is cleared first, so afterwards it holds only objects and morph targets
        // tied to this parameter.
        selector.clearSelection()

        // Searches every object of the model source rather than a filtered list, and keeps those
        // with a keyform binding for the parameter's guid.
        val filteredObjects = model.allObjects.filter {
            it.keyformGridSource.findKeyformBinding(parameter.guid) != null
        }
        filteredObjects.forEach { drawableSource ->
            selector.addSelected(drawableSource)
        }
        // Morph targets tied to the guid are added to the same selection by
        // MorphTargetParameterUtils, across the same full object list.
        MorphTargetParameterUtils.selectMorphTargetParameterKeys(model.allObjects, parameter.guid, selector)
        onChanged()
        return true
    }

    /**
     * 現在のキーフォームに一致するキーのみ選択する。
     */
    fun selectMatchingKeys(
        parameter: CParameterSource,
        filteredObjects: List<ACParameterControllableSource>,
        otherObjects: List<ACParameterControllableSource>,
    ): Boolean {
        // Returns false if the document, the mode or the current model is missing; in those cases
        // the selection is not touched.
        val modelingDocument = pack.currentDoc as? CModelingDocument ?: return false
        val currentMode = modelingDocument.currentEditMode as? CModelingEditMode_Main ?: return false
        val selector = currentMode.selector
        val model = currentMode.currentModel ?: return false

        // The selection is cleared before the parameter lookup, so a false return from the lookup
        // below leaves nothing selected.
        selector.clearSelection()
        // Finds the runtime parameter of the current model whose source is the given one, so that
        // its current value can be read.
        val selectedParameter = model.parameterSet.parameters.firstOrNull {
            it.source == parameter
        } ?: return false

        // An object qualifies only when its key list contains the current value exactly. For
        // example, with keys [0, 10, 20], a value of 10.0 matches and a value of 9.99 matches
        // none.
        val filteredKeysObjects = filteredObjects.filter { obj ->
            val keyformBinding = obj.keyformGridSource.findKeyformBinding(selectedParameter.guid)
            keyformBinding != null && keyformBinding.keys.indexOf(selectedParameter.value) >= 0
        }

        filteredKeysObjects.forEach { obj ->
            selector.addSelected(obj)
        }

        // The other objects are added through their own selection objects, with no key test.
        otherObjects.forEach { obj ->
            selector.addSelectedDefault(obj.selection)
        }
        onChanged()
        return true
    }

    /**
     * 指定されたパラメータに関連するキー変形ターゲットをフィルタリングする。
     */
    fun filterMorphTargets(
        filteredObjects: List<ACParameterControllableSource>,
        selectedParameter: CParameter,
    ): List<ACParameterControllableSource> {
        // Keeps objects with at least one morph target tied to this parameter whose key value or
        // base key value equals the parameter's current value; a morph target without a parameter
        // guid never matches. Example: with a current value of 1.0, a morph target with keyValue
        // 0.0 and baseKeyValue 1.0 qualifies.
        return filteredObjects.filter { obj ->
            obj.keyformMorphTargets.any { org ->
                org.parameterGuid?.let { parameterGuid ->
                    selectedParameter.guid == parameterGuid &&
                        (org.keyValue == selectedParameter.value || org.baseKeyValue == selectedParameter.value)
                } ?: false
            }
        }
    }

    /**
     * パラメータ設定タブの「キー値を反転」ボタンが押された際に呼ばれる。
     */
    fun reverseKeys(parameter: CParameterSource, filteredObjects: List<ACParameterControllableSource>?) {
        // A null list does nothing and shows no message.
        if (filteredObjects == null) return

        // If none of the given objects uses the parameter in its keyform grid or morph target set,
        // a message is shown and no edit is opened.
        if (!isBoundToAnyKeyform(parameter, filteredObjects)) {
            UUOption.showInformation(
                Messages.translate("CUB3-3390"),
            )
            return
        }
        val currentEditMode = pack.currentEditMode as? CModelingEditMode_Main ?: return
        val undo = currentEditMode.beginEdit("Reverse Keys")

        // The snapshots are taken before reverseKeysFor runs, so undo can restore the keys that
        // were there before the reversal.
        filteredObjects.forEach { obj ->
            undo.plusAssign(obj.handler.createUndo_forKeyformGridSourceEdit())
        }
        // Grids are reversed first, then morph targets, and the morph target undo goes into the
        // same group.
        reverseKeysFor(parameter, filteredObjects, undo)
        ExtendedInterpolationActions.refreshInterpolation(filteredObjects, true)
        ExtendedInterpolationActions.runNecessaryInterpolate(pack)

        currentEditMode.endEditDefault {
            filteredObjects.forEach { it.onModified() }
        }
        onChanged()
    }

    /**
     * 選択したパラメータのキーをモデル全体で反転させる。
     */
    fun pickParameters(
        model: CModel,
        parametersToReverse: List<CParameterSource>? = null,
        presetView: BaseWindow? = null,
    ) {
        // When the caller passes no list, the user picks parameters in a dialog. A cancelled
        // dialog gives an empty list.
        val parameterSourcesToReverse = parametersToReverse ?: chooseParameters(
            model,
            Messages.translate("CUB3-2096"),
            Messages.translate("CUB3-2094"),
            presetView,
        )

        // With nothing chosen, the command ends without opening an edit.
        if (parameterSourcesToReverse.isEmpty()) return
        // The reversal applies to every object of the model source, not to a filtered subset.
        val targetObjects = model.source.allObjects

        val currentEditMode = pack.currentEditMode as? CModelingEditMode_Main ?: return
        val undo = currentEditMode.beginEdit("Reverse Keys")

        // One snapshot is taken per object of the model, bound or not, so undo covers every grid
        // the reversal can touch.
        targetObjects.forEach { obj ->
            undo.plusAssign(obj.handler.createUndo_forKeyformGridSourceEdit())
        }

        // パラメータを反転させる。
        reverseKeysForAll(parameterSourcesToReverse, targetObjects, undo)
        ExtendedInterpolationActions.refreshInterpolation(targetObjects, true)
        ExtendedInterpolationActions.runNecessaryInterpolate(pack)

        // Interpolation is refreshed and every object is notified, as in reverseKeys.
        currentEditMode.endEditDefault {
            targetObjects.forEach { it.onModified() }
        }
        onChanged()
    }

    /**
     * キー一覧ダイアログを表示する。
     */
    fun showKeyTableDialog(parameter: CParameterSource, filteredObjects: List<ACParameterControllableSource>?) {
        // A null list does nothing.
        if (filteredObjects == null) return

        // Same guard as in reverseKeys: the dialog opens only if some object uses the parameter.
        if (!isBoundToAnyKeyform(parameter, filteredObjects)) {
            UUOption.showInformation(
                Messages.translate("CUB3-3390"),
            )
            return
        }

        // A modal 300x300 dialog that lists the parameter's keys and lets them be edited.
        val dialog = OkCancelDialog(Messages.translate("CUBI-0921")).apply {
            getJDialog().isModal = true
            setSize(CSize(300, 300))
        }
        val message = CLabel()
        // The table's backing list, flattened row by row: two cells per key, with column 0 showing
        // the original value and column 1 holding the editable copy.
        val data = mutableListOf<Float>()
        // A set, so a key shared by several objects, or by a grid and a morph target, appears only
        // once.
        val keys = hashSetOf<Float>()
        filteredObjects.forEach { obj ->
            val keyformBinding = obj.keyformGridSource.findKeyformBinding(parameter.guid)
            if (keyformBinding != null) {
                val tmpKeys = keyformBinding.keys
                keys.addAll(tmpKeys)
            }
        }

        // morph
        val allMorphTargets = filteredObjects.map { it.keyformMorphTargets }.flatten()
        // Morph targets of the given objects that are tied to the guid add their key values; a
        // null key value is skipped.
        val related = allMorphTargets.filter { it.parameterGuid == parameter.guid }
        val morphKeys = related.mapNotNull { it.keyValue }
        keys.addAll(morphKeys)

        // Rows are in ascending key order, and the confirm handler relies on row i matching
        // sortedKeys[i]. Example: keys {10, 0, -10} give data [-10, -10, 0, 0, 10, 10].
        val sortedKeys = keys.sorted()
        sortedKeys.forEach { key ->
            data.add(key)
            // 同じデータをコピーして2列分用意する。
            data.add(key)
        }

        CTable().apply {
            val colNames = arrayListOf(
                Messages.translate("CUBI-0919"),
                Messages.translate("CUBI-0920"),
            )
            val colClasses = arrayListOf<Class<*>>(
                Float::class.java,
                Float::class.java,
            )
            FlatLaFCommon.theme.tableColor()

            val model = CSimpleTableModel(data, colNames, colClasses).apply {
                // Column 0 is read-only, so the original value stays visible beside the edited
                // one.
                setUnEditabledColumns(arrayOf(0))
            }
            setDataModel(model)

            // Column reordering is turned off, so column 1 stays the editable copy that the
            // confirm handler reads.
            jTable.tableHeader.reorderingAllowed = false
            // データをセンター寄せで表示
            jTable.setDefaultRenderer(Any::class.java, object : DefaultTableCellRenderer() {
                init {
                    horizontalAlignment = SwingConstants.CENTER
                }
            })
            // Rows are given a fixed height of 24.
            jTable.rowHeight = 24
            rectangularSelectable = false

            // ヘッダーをセンター寄せ
            val renderer = jTable.tableHeader.defaultRenderer
            if (renderer is JLabel) {
                renderer.horizontalAlignment = SwingConstants.CENTER
            }

            // Pressing Esc in the table runs the dialog's cancel path, the same as the cancel
            // button.
            jTable.addKeyListener(object : KeyAdapter() {
                override fun keyPressed(e: KeyEvent) {
                    // Escキーでダイアログを閉じる
                    if (e.keyCode == KeyEvent.VK_ESCAPE) {
                        dialog.onCancel()
                    }
                }
            })
            // Any property change of the table, including those raised during cell editing,
            // reformats the selected cells of column 1 through normalizeSelectedValues.
            jTable.addPropertyChangeListener {
                normalizeSelectedValues(jTable, 1)
            }
        }.also { table ->
            dialog.setContent(CVBox().apply {
                +CSpacer()
                +CScrollPane(table).also { pane ->
                    pane.margin = CInsets(5, 10, 5, 10)
                    // The scroll pane takes all the spare height, and the hint label stays at its
                    // natural size.
                    setVgrow(pane, Priority.ALWAYS)
                }
                +message.apply {
                    // The message label uses the theme's hint text colour.
                    textColor = CColor(FlatLaFCommon.theme.hintTextColor())
                    margin = CInsets(5, 10, 5, 10)
                }
            })
        }
        WindowUtils.showDialogInCenterOfAppFrame(dialog)
        // Cancelling empties the table data and the message text.
        dialog.setOnCancel {
            data.clear()
            message.text = ""
        }
        dialog.setOnConfirm {
            // Confirming moves each key whose value was changed in column 1 to that value. The
            // cells may hold text after normalizeSelectedValues, so they are read as text.
            val changes = sortedKeys.mapIndexed { i, key -> key to (data as List<*>)[i * 2 + 1].toString().toFloat() }
                .filter { it.first != it.second }
            // Only keys whose value was actually changed are passed on. Example: sortedKeys [0,
            // 10] with column 1 edited to [0, 15] gives changes [(10, 15)], and if nothing
            // changed, no edit is opened.
            if (changes.isNotEmpty()) changeKeys(parameter, filteredObjects, changes)
            // The data is cleared after it has been read, as on cancel.
            data.clear()
        }
        // The dialog's bounds are kept under its own BoundsKeyManager key.
        DialogLauncher.showDialogWith(dialog, BoundsKeyManager.Key.CParameterUtils_1)
    }

    /**
     * キー一覧ダイアログで変更されたキーの値を適用する。[changes] は元の値と新しい値の組。
     */
    private fun changeKeys(parameter: CParameterSource, objects: List<ACParameterControllableSource>, changes: List<Pair<Float, Float>>) {
        // Outside the main modeling mode nothing is changed.
        val currentEditMode = pack.currentEditMode as? CModelingEditMode_Main ?: return
        val undo = currentEditMode.beginEdit("Change Keys")

        // Each object's undo comes from MorphTargetUtils.createUndo and is taken before its grid
        // and morph targets are edited.
        objects.forEach { obj ->
            undo.plusAssign(MorphTargetUtils.createUndo(obj, "Change Keys"))
            obj.keyformGridSource.findKeyformBinding(parameter.guid)?.let { bind ->
                val indices = changes.map { bind.indexOfKey(it.first) }
                // A change whose old key is not on this object (index -1) is skipped for it.
                changes.forEachIndexed { i, change -> if (indices[i] >= 0) bind.keys[indices[i]] = change.second }
                // The keys are kept in ascending order, each keyform staying with its key.
                val order = bind.keys.indices.sortedBy { bind.keys[it] }
                // Only grid keyforms whose access key has an entry for this parameter are
                // reindexed.
                val keysOnGrid = obj.keyformGridSource.keyformsOnGrid.mapNotNull { it.accessKey.keyOf(parameter.guid) }
                keysOnGrid.map { order.indexOf(it.keyIndex) }.forEachIndexed { i, index -> keysOnGrid[i].keyIndex = index }
                // Sorting happens after the indexes are remapped, because order was computed from
                // the unsorted keys.
                bind.keys.sort()
            }
            // Each morph target tied to the parameter takes the new value of the first change
            // whose old value equals its key value.
            obj.keyformMorphTargets.filter { it.parameterGuid == parameter.guid }.forEach { target ->
                changes.firstOrNull { it.first == target.keyValue }?.let { target.keyValue = it.second }
            }
        }
        // Interpolation is refreshed once for all the objects, after their keys have been
        // renumbered.
        ExtendedInterpolationActions.refreshInterpolation(objects, true)
        ExtendedInterpolationActions.runNecessaryInterpolate(pack)

        currentEditMode.endEditDefault {
            objects.forEach { it.onModified() }
        }
        onChanged()
    }

    /**
     * パラメータを移動する。
     */
    fun moveParameter(sourceParameter: CParameterSource, filteredObjects: List<ACParameterControllableSource>?) {
        // A null list does nothing.
        if (filteredObjects == null) return

        if (!isBoundToAnyKeyform(sourceParameter, filteredObjects)) {
            UUOption.showInformation(
                Messages.translate("CUB3-3390"),
            )
            return
        }

        // The candidate destinations come from the model the source parameter belongs to.
        val model = sourceParameter.modelSource
        // 移動元と同じ種類のパラメータを移動先の候補とする
        val parameters = CParameterSourceSet.listParameterSources(model).filter {
            it.paramType == sourceParameter.paramType
        }.map {
            it.guid
        }

        // Collects every guid bound on any of the given objects, from grid bindings and from morph
        // targets; the source itself is among them.
        val destParameterGuids = mutableListOf<CParameterGuid>()
        // 移動させるパラメータにバインドされたパラメータ
        val boundParameterGuids = filteredObjects.flatMap { obj ->
            destParameterGuids.addAll(obj.keyformGridSource.keyformBindings.map { it.parameterGuid })
            // The lambda adds the grid binding guids as a side effect and returns the morph target
            // guids, which flatMap gathers for the next addAll.
            obj.keyformMorphTargets.mapNotNull { it.parameterGuid }
        }
        destParameterGuids.addAll(boundParameterGuids)

        // すでにオブジェクトにバインドされているパラメータは移動先から除く。
        val movableParameters = (parameters - destParameterGuids.distinct())

        // Example: with candidates [A, B, C], where A is the source and B is bound on one object,
        // only C remains. An empty result shows a message and opens no edit.
        if (movableParameters.isEmpty()) {
            UUOption.showInformation(
                Messages.translate("CUB3-2740"),
            )
            return
        }

        // A guid missing from the source set is shown with an empty name.
        val movableParameterNames = movableParameters.map {
            model.parameterSourceSet[it]?.name ?: ""
        }
        // A missing entry gives the text "null", because toString is called on a null id.
        val movableParameterIds = movableParameters.map {
            model.parameterSourceSet[it]?.id.toString()
        }
        // The id is appended only where two movable parameters share a name, so the user can tell
        // them apart.
        val newParamNamesWithId = buildDisplayNames(movableParameterNames, movableParameterIds)

        // ユーザー選択
        val message = Messages.translate("CUB3-1110").format(sourceParameter.name)
        // A null result means the user cancelled, and nothing is changed.
        val selectedNameWithId = UUOption.promptChoice(
            text = message,
            title = Messages.translate("CUB3-0354"),
            items = newParamNamesWithId,
            shouldAdjustSplitPane = true,
            scope = BoundsKeyManager.Key.CParameterUtils,
        ) ?: return
        // Maps the chosen text back to its position, which matches movableParameters because both
        // lists are built in the same order.
        val newParamIndex = newParamNamesWithId.indexOf(selectedNameWithId)

        val orgGuid = sourceParameter.guid
        val destGuid = movableParameters[newParamIndex]
        // Whether physics is bound is worked out before any change is made, from the original
        // bindings.
        val isPhysicsBound = MorphTargetPhysicsUtils.isPhysicsBound(filteredObjects, orgGuid, destGuid)

        // The edit opens only after the user has chosen, so cancelling the prompt leaves no undo
        // step.
        val currentEditMode = pack.currentEditMode as? CModelingEditMode_Main ?: return
        val undo = currentEditMode.beginEdit("Move Parameter")

        // For each object: a grid snapshot, then the grid keyforms move from orgGuid to destGuid,
        // then the morph target references are replaced, with their undo going into the same
        // group.
        for (obj in filteredObjects) {
            undo.plusAssign(obj.handler.createUndo_forKeyformGridSourceEdit())
            obj.keyformGridSource.changeKeyformsOnParameter(orgGuid, destGuid)
            MorphTargetParameterUtils.replaceParameterWithUndo(obj, orgGuid, destGuid, undo)
        }
        // The physics move runs only when physics is bound. A BLOCKING_OCCURRED result is
        // remembered, and the alert is shown after the edit has closed.
        val isReceivingPhysicsBind2 =
            isPhysicsBound && MorphTargetPhysicsUtils.moveParameter(filteredObjects, orgGuid, destGuid, undo) ==
                MorphTargetBlendWeightConstraintSet.ConstraintCheck.Result.BLOCKING_OCCURRED

        // For a morph target source, each object's constraint set is snapshotted and then loses
        // the constraints that use orgGuid.
        if (sourceParameter.isMorphTarget) {
            // constraintのparameterとして選択されている場合は消す
            for (obj in filteredObjects) {
                val constraintSet = obj.keyformMorphTargetSet.blendWeightConstraintSet
                undo.plusAssign(constraintSet.createUndo("moveParameterCommand"))
                constraintSet.removeByMorphTargetParameter(orgGuid)
            }
        }
        ExtendedInterpolationActions.refreshInterpolation(filteredObjects, true)
        ExtendedInterpolationActions.runNecessaryInterpolate(pack)

        currentEditMode.endEditDefault {
            for (obj in filteredObjects) obj.onModified()
        }
        onChanged()
        // The alert comes after onChanged, so the palette is already updated when it appears.
        if (isReceivingPhysicsBind2) MorphTargetPhysicsUtils.showAlertAbout4or5Bindings()
    }

    // The row widget's popup menu names for the commands above, in the menu's order.
    fun toggleVisibility(parameter: CParameterSource): Boolean = selectParameterKeys(parameter)

    fun isolateParameter(parameter: CParameterSource, filteredObjects: List<ACParameterControllableSource>?) =
        reverseKeys(parameter, filteredObjects)

    fun clearGroupFilter(parameter: CParameterSource, filteredObjects: List<ACParameterControllableSource>?) =
        showKeyTableDialog(parameter, filteredObjects)

    fun toggleCombined(parameter: CParameterSource, filteredObjects: List<ACParameterControllableSource>?) =
        moveParameter(parameter, filteredObjects)
    /** The key values [parameter] has on [objects] (the keys a binding to it takes over). */
    fun pickParameterKeys(objects: List<ACParameterControllableSource>, parameter: CParameter): List<Float> =
        getKeyValues(parameter.source, objects)

    /**
     * Binds [parameter] with the key values [keys] to the objects of [objects] that are selected in
     * the modeling mode, as one edit; with no keys nothing is bound.
     */
    fun applyParameterKeys(parameter: CParameterSource, objects: List<ACParameterControllableSource>, keys: List<Float>) {
        // Outside the main modeling mode nothing is bound.
        val mode = pack.currentEditMode as? CModelingEditMode_Main ?: return
        val selected = mode.selector.getSelectedObjects()
        // The object list is intersected with the current selection, keeping the order of objects.
        val targets = objects.filter { it in selected }
        // Empty keys or no selected targets means no edit is opened at all.
        if (keys.isEmpty() || targets.isEmpty()) return
        // The current model is passed as the model for addKeys' limit dialog.
        addKeys(keys, parameter, targets, mode.currentModel)
    }

    /**
     * Companion state, including the hint flags below, is held once per class, so all controllers
     * share it.
     */
    companion object ParameterPaletteUtils {

        /** どのオブジェクトにもキーが無く、物理演算の入出力にも使われていないパラメータなら true */
        fun isEmptyParameter(modelSource: CModelSource, parameter: CParameterSource): Boolean =
            modelSource.allObjects.none { obj -> obj.keyformGridSource.keyformBindings.any { it.parameterGuid == parameter.guid } } &&
                !modelSource.physicsSettingsSourceSet.containsParameter(parameter.guid)

        /**
         * Value bounds handed out by getMinLimit and getMaxLimit, and by minParameterValue and
         * maxParameterValue.
         */
        private val MIN_LIMIT = -999999.9f
        private val MAX_LIMIT = 999999.9f

        /**
         * When true, the three-binding hint and the five-binding prompt may show. Each is cleared
         * once shown and stays off until resetHints.
         */
        private var showKeyHint = true
        private var showOverlapHint = true

        fun getMaxLimit() = MAX_LIMIT

        fun getMinLimit() = MIN_LIMIT

        /**
         * バインディングの上限数チェック
         */
        fun checkBindingLimit(
            targetParameters: List<CParameterSource>,
            filteredObjects: List<ACParameterControllableSource>?,
        ): Boolean {
            // With the binding limit disabled, this check never blocks.
            if (!BindingLimit.isLimitEnabled()) return false

            // For each object, the set of guids it would be bound to: the new normal parameters
            // plus its existing bindings. Example: an object bound to A and B, with C being added,
            // gives a set of size 3.
            val bindingListMap = hashMapOf<ACParameterControllableSource, HashSet<CParameterGuid>>()
            // Only normal parameters are counted. With only morph target parameters, or with null
            // or empty objects, the map stays empty and the check returns false.
            for (parameter in targetParameters.filter { it.isNormal }) {
                filteredObjects?.forEach { obj ->
                    val set = bindingListMap.getOrPut(obj) { hashSetOf() }
                    // キーバインディングに使う場合
                    set.add(parameter.guid)
                    // 既にバインドされているものも数に勘定
                    set.addAll(obj.keyformGridSource.keyformBindings.map { it.parameterGuid })
                }
            }

            // Only the largest set is compared with the limit; a true result means the caller must
            // stop.
            val maxBindings = bindingListMap.values.maxOfOrNull { it.size }
            if (maxBindings != null) {
                // バインディング数が上限を超えていればtrueを返す
                return BindingLimit.isOverLimit(maxBindings)
            }
            return false
        }

        /**
         * 既定表示されたヒントをリセットする。
         */
        fun resetHints() {
            // Both flags go back on, so the next check may prompt again.
            setShowKeyHint(true)
            setShowOverlapHint(true)
        }

        /**
         * キーフォームバインディングの上限数チェック
         */
        fun checkKeyformBindingLimit(targetKeyformSource: KeyformGridSource, parameterId: CParameterGuid): Boolean {
            // Both branches apply only when the parameter is not yet bound, so adding keys to an
            // existing binding never prompts.
            val keyformBindings = targetKeyformSource.keyformBindings
            // Example: with 5 existing bindings and a new parameter, the message is built with 6.
            if (keyformBindings.size >= 5 && targetKeyformSource.findKeyformBinding(parameterId) == null) {
                if (showOverlapHint) {
                    val message = String.format(Messages.translate("CUBI-1488"), keyformBindings.size + 1)
                    if (!UUOption.showInformationOrConfirmWithHint(
                            message + Messages.translate("CUBI-1489") + Messages.translate("CUBI-1490") +
                                Messages.translate("CUBI-1491") + Messages.translate("CUBI-1492"),
                        )
                    ) {
                        // キャンセルが押されたら即中断
                        return false
                    }
                    // The flag is cleared only after the user confirms; a cancel returns before
                    // it.
                    setShowOverlapHint(false)
                }
            } else if (targetKeyformSource.keyformBindings.size >= 3 && targetKeyformSource.findKeyformBinding(parameterId) == null && showKeyHint) {
                // Reached with 3 or 4 existing bindings when the parameter is unbound and the key
                // hint is still on; showHintOnce gets the "show_3_params_hint_dialog" key.
                val message = (
                    Messages.translate("CUBI-1493") + targetKeyformSource.keyformBindings.size + Messages.translate("CUBI-1494") +
                        Messages.translate("CUBI-1495") + Messages.translate("CUBI-1496") + Messages.translate("CUBI-1497")
                    )
                UUOption.showHintOnce(
                    message,
                    Messages.translate("CUB3-3714"),
                    "show_3_params_hint_dialog",
                    false,
                )
                setShowKeyHint(false)
            }
            // Returns true in every case except a cancelled overlap prompt.
            return true
        }

        /**
         * パラメータを選択する。
         */
        fun chooseParameters(
            model: CModel,
            title: String,
            message: String?,
            presetView: BaseWindow?,
        ): List<CParameterSource> {
            // Flattened rows: even indexes hold the Boolean check and odd indexes the display
            // name, in the order of parameters.
            val rowData = mutableListOf<Any>()
            val parameters = CParameterSet.listParameters(model)
            val colNames = arrayListOf(
                Messages.translate("CUBI-1507"),
                Messages.translate("CUBI-1553"),
            )
            val colClasses = arrayListOf<Class<*>>(
                Boolean::class.java,
                String::class.java,
            )
            for (parameter in parameters) {
                rowData.add(false)
                rowData.add(parameter.source.nameOrShortIdString)
            }
            val selectedRows = mutableListOf<Int>()
            val model = CSimpleTableModel(rowData, colNames, colClasses).apply {
                // Only the name column is read-only, so the checkboxes stay editable.
                setUnEditabledColumns(arrayOf(1))
            }
            val result = mutableListOf<CParameterSource>()

            CTable().also { table ->
                table.dataModel = model

                table.jTable.tableHeader.reorderingAllowed = false
                // 1列目の幅を狭くする。
                table.jTable.columnModel.getColumn(0).preferredWidth = 20
                table.rectangularSelectable = true
                table.jTable.columnModel.columnMargin = 5
                // Records the rows selected at each mouse release.
                table.onMouseReleased = {
                    // 選択された行を記録する
                    selectedRows.clear()
                    selectedRows.addAll(table.jTable.selectedRows.toList())
                }
            }.also { table ->
                val dialog = OkCancelDialog(title, true, presetView?.jWindow).apply {
                    setSize(CSize(400, 600))
                    getJDialog().isModal = true
                }
                dialog.setContent(CVBox().apply {
                    margin = CInsets(5, 10, 5, 10)
                    if (message != null) {
                        +CLabel(message)
                    }
                    +CSpacer()
                    +CCheckBox(Messages.translate("CUB3-2095")).apply {
                        // The checkbox action writes its state into every even index, which checks
                        // or unchecks all rows, then repaints the table.
                        addOnAction {
                            // 全パラメータのチェック状態を切り替える
                            for (i in rowData.indices step 2) {
                                rowData[i] = isSelected
                            }
                            table.jTable.repaint()
                        }
                        isSelected = false
                        doClick()
                    }
                    +CScrollPane(table).also { pane ->
                        setVgrow(pane, Priority.ALWAYS)
                    }
                    +CSpacer()
                })
                // result is filled only on confirm, with the checked parameters in list order.
                dialog.setOnConfirm {
                    parameters.forEachIndexed { index, parameter ->
                        if (rowData[index * 2] as Boolean) {
                            result.add(parameter.source)
                        }
                    }
                }
                DialogLauncher.showDialogWith(dialog, BoundsKeyManager.Key.CParameterUtils_2)
            }
            // Empty when the dialog was cancelled or nothing was checked.
            return result
        }

        /**
         * 同名パラメータが存在する場合は(ID)を付け足し、それ以外の場合は名前のみを返す
         */
        private fun buildDisplayNames(names: List<String>, ids: List<String>): ArrayList<String> {
            // names and ids are parallel lists. Example: ["A", "A", "B"] with ids ["p1", "p2",
            // "p3"] gives ["A(p1)", "A(p2)", "B"].
            val result = arrayListOf<String>()
            names.forEachIndexed { index, name ->
                val id = ids[index]
                // パレットの表示用
                if (names.count { it == name } > 1) {
                    result.add("$name($id)")
                } else {
                    result.add(name)
                }
            }
            return result
        }

        /**
         * Read side of the shared key-hint flag.
         */
        val isShowKeyHint: Boolean get() = showKeyHint

        fun setShowKeyHint(value: Boolean) {
            showKeyHint = value
        }

        fun isShowOverlapHint(): Boolean = showOverlapHint

        fun setShowOverlapHint(value: Boolean) {
            showOverlapHint = value
        }

        /**
         * キーの値を小数文字列に変換して返す。
         */
        fun formatNumber(value: String): String {
            // Example: "1" gives "1.0", "-0" gives "0.0", and "abc" fails to parse and comes back
            // unchanged.
            return try {
                val v = fixNegativeZero(value.toFloat())
                v.toString()
            } catch (e: Exception) {
                value
            }
        }

        fun fixNegativeZero(value: Float): Float {
            // Both zeros give 0f, so a negative zero is never shown; every other value is returned
            // unchanged.
            return if (value.equals(-0.0f)) 0f else value
        }

        /**
         * 選択されたセルのうち、指定された列の値を正規化する。
         */
        fun normalizeSelectedValues(e: SwingTable, vararg filterColumns: Int) {
            // Either array may be null, in which case nothing is done.
            val selectedRows = e.selectedRows
            val selectedColumns = e.selectedColumns
            selectedRows?.let {
                for (row in it) {
                    selectedColumns?.let {
                        for (col in it) {
                            // A negative row index is skipped.
                            if (row < 0) continue
                            // Only the columns listed in filterColumns are rewritten.
                            if (!(filterColumns.contains(col))) continue

                            // 選択されたセルの値を取得し、書式を整える。
                            val text = e.getValueAt(row, col).toString()
                            // The cell's text is reformatted through formatNumber.
                            val old = formatNumber(text)
                            // A String is written back into the cell, so column 1 cells may hold
                            // text afterwards; the key dialog's confirm reads them with toString.
                            e.setValueAt(old, row, col)
                        }
                    }
                }
            }
        }

        // パラメータがバインドされているかどうかのチェック
        fun isUsingParameter(obj: ACParameterControllableSource, guid: CParameterGuid): Boolean {
            // True if the guid is in the object's keyform grid or in its morph target set.
            return obj.keyformGridSource.contains(guid) ||
                obj.keyformMorphTargetSet.contains(guid)
        }

        // オブジェクトにバインドされているパラメータを取得
        fun getSourceParameters(
            obj: ACParameterControllableSource,
        ): List<CParameterSource> {
            // Keeps the model's parameters that this object uses, in the model's order.
            val parameterSet = obj.modelSource.allParameters
            return parameterSet.filter { parameter ->
                isUsingParameter(obj, parameter.guid)
            }
        }

        // パラメータがバインドまたは制約で使用されているかどうかのチェック
        fun hasGuidOrConstraint(obj: ACParameterControllableSource, guid: CParameterGuid): Boolean {
            // Broader than isUsingParameter: a blend weight constraint that references the guid
            // also counts.
            return obj.keyformGridSource.contains(guid) ||
                obj.keyformMorphTargetSet.containsMorphTargetOrConstraint(guid)
        }

        /**
         * 全モデリングビューで引数のidを持つパラメータに値を設定する。
         */
        fun applyParameterValue(pack: CECompletePack, id: CParameterId, value: Float, updateFunc: () -> Unit = {}) {
            // Writes the value into every modeling view, provided sync is allowed.
            val currentViewContext = pack.currentViewContext
            val modelingViewList = pack.allViewContext.filterIsInstance<CEViewContext_ModelingView>()
            // The sync conditions are checked in canEditModeling.
            if (!canEditModeling(currentViewContext, modelingViewList)) return

            // Views whose model has no parameter with this id are skipped.
            modelingViewList.forEach { view ->
                val param = view.model.parameterSet[id]
                param?.let {
                    val min = it.source.minValue
                    val max = it.source.maxValue
                    // Clamped to the source's range. Example: min -30, max 30 and value 45 give
                    // 30.
                    val finalValue = when {
                        value < min -> min
                        value > max -> max
                        else -> value
                    }
                    it.value = finalValue
                }
            }
            // updateFunc runs once, after all the views have been updated.
            updateFunc()
        }

        /** Same as [refreshParameterValues]: the current modeling view's values go to every modeling view. */
        fun syncParameterValues(pack: CECompletePack, updateFunc: () -> Unit = {}) =
            refreshParameterValues(pack, updateFunc)

        /**
         * Pushes each parameter value of the current modeling view to all modeling views.
         */
        fun refreshParameterValues(pack: CECompletePack, updateFunc: () -> Unit = {}) {
            val currentViewContext = pack.currentViewContext
            val modelingViewList = pack.allViewContext.filterIsInstance<CEViewContext_ModelingView>()
            if (!canEditModeling(currentViewContext, modelingViewList)) return

            // 現在のモデリングビューのパラメータ値を全モデリングビューに反映
            (currentViewContext!! as CEViewContext_ModelingView).model.parameterSet.parameters.forEach { param ->
                applyParameterValue(pack, param.source.id, param.value)
            }
            // The inner calls get no updateFunc, so it runs once here at the end.
            updateFunc()
        }

        private fun canEditModeling(
            currentViewContext: CEViewContext?,
            modelingViewList: List<CEViewContext_ModelingView>,
        ): Boolean {
            // With no current view, nothing is synced.
            currentViewContext ?: return false

            // ビュー間のパラメータ同期設定が無効
            if (!AppSetting.param.isSyncParametersBetweenViews()) return false
            // モデリングビューが複数ない
            if (modelingViewList.size <= 1) return false
            // 最後に選択していたViewContextがモデリングViewContextでない
            if (currentViewContext !is CEViewContext_ModelingView) return false
            // True only with sync enabled, at least two modeling views, and a modeling view as the
            // current view.
            return true
        }

        /**
         * 引数のパラメータソースがどのオブジェクトにもバインドされておらず、物理演算でも使われていない場合trueを返す
         *
         * @param modelSource チェックを行う対象モデル
         * @param parameterSource チェック対象のパラメータソース
         * @return どこにも使われていない場合true
         */
        fun isUnusedInAnyObject(modelSource: CModelSource, parameterSource: CParameterSource): Boolean {
            // Physicsで使用されている場合はfalse
            if (isUsedByPhysics(modelSource, parameterSource)) return false

            // キーフォーム・モーフターゲット・ブレンドウェイト制約で使用されているかチェック
            return modelSource.allObjects.none {
                // Grid bindings, morph targets and blend weight constraints all count as uses.
                hasGuidOrConstraint(it, parameterSource.guid)
            }
        }

        /**
         * True if any physics setting has an input whose source, or an output whose destination,
         * equals the guid.
         */
        private fun isUsedByPhysics(modelSource: CModelSource, parameterSource: CParameterSource) =
            modelSource.allPhysicsSettings.any {
                hasPhysicsInput(it.inputs, parameterSource) ||
                    hasPhysicsOutput(it.outputs, parameterSource)
            }

        /**
         * True if any object's keyform grid contains the guid.
         */
        private fun hasKeyformBinding(param: CParameterSource, source: CModelSource) =
            source.allObjects.any { it.keyformGridSource.contains(param.guid) }

        /**
         * True if any object's morph target set contains the guid.
         */
        private fun hasMorphTargetBinding(param: CParameterSource, source: CModelSource) =
            source.allObjects.any { it.keyformMorphTargetSet.contains(param.guid) }

        private fun hasPhysicsInput(inputs: Iterable<CPhysicsInput>, param: CParameterSource) =
            inputs.any { input: CPhysicsInput -> input.source == param.guid }

        private fun hasPhysicsOutput(outputs: Iterable<CPhysicsOutput>, param: CParameterSource) =
            outputs.any { output: CPhysicsOutput -> output.destination == param.guid }

        /**
         * 引数のパラメータソースが目パチ・リップシンクのパラメータでない場合true
         */
        fun isNotEffectParameter(parameterSource: CParameterSource): Boolean {
            // With no model source, the result is false.
            val modelSource = parameterSource._modelSource ?: return false
            val eyeBlinkGuids = modelSource.modelInfo.effectParameterGroups
                .getParameterGroup(EffectParameterType.EYE_BLINK)
            val lipSyncGuids = modelSource.modelInfo.effectParameterGroups
                .getParameterGroup(EffectParameterType.LIPSYNC)

            // Both local helpers run the same membership test against their own group.
            fun isEyeBlink(guids: List<CParameterGuid>, param: CParameterSource) = guids.contains(param.guid)
            fun isLipSync(guids: List<CParameterGuid>, param: CParameterSource) = guids.contains(param.guid)

            return !isEyeBlink(eyeBlinkGuids, parameterSource) && !isLipSync(lipSyncGuids, parameterSource)
        }

        /**
         * 引数のパラメータソースが使用されていない場合true
         * 例) addDefinitionしたときの2パラメータなど
         */
        fun isUnusedParameter(parameterSource: CParameterSource): Boolean {
            // With no model source, the result is false. Physics is not considered here, unlike in
            // isUnusedInAnyObject.
            val modelSource = parameterSource._modelSource ?: return false
            return when (parameterSource.paramType) {
                CParameterSource.Type.NORMAL -> {
                    !hasKeyformBinding(parameterSource, modelSource)
                }
                CParameterSource.Type.MORPH_TARGET -> {
                    !hasMorphTargetBinding(parameterSource, modelSource)
                }
            }
        }

        fun trySetParamType(parameterSource: CParameterSource, paramType: CParameterSource.Type): Boolean {
            // The type is changed only when the parameter is unused, and the return value tells
            // whether it was changed.
            return isUnusedParameter(parameterSource).also {
                if (it) {
                    parameterSource.paramType = paramType
                }
            }
        }

        /**
         * key,state以外の値をコピーした、新しいパラメータソースを返す
         *
         * @param parameterSource コピー元のパラメータソース
         *
         * @return 新しいパラメータソース
         */
        fun copyParameterSource(parameterSource: CParameterSource): CParameterSource {
            // The new id is made unique from the source's id through the model handler.
            val id = parameterSource.modelSource.handler.createUniqueId(parameterSource.id) as CParameterId
            // Keys and state are not copied; a null name or description becomes an empty string.
            return CParameterSource(
                id,
                parameterSource.name ?: "",
                parameterSource.minValue,
                parameterSource.maxValue,
                parameterSource.defaultValue,
                parameterSource.description ?: "",
                paramType = parameterSource.paramType,
            )
        }

        /**
         * keyValuesに入っているキーをチェックして、有効なものだけを返す。
         */
        fun getValidKeyValues(targetParameter: CParameterSource, filteredObjects: List<ACParameterControllableSource>): List<Float> {
            // The range is inclusive. Example: min 0, max 1 and keys [-0.5, 0, 1] give [0, 1].
            return getKeyValues(targetParameter, filteredObjects).filter { it in targetParameter.minValue..targetParameter.maxValue }
        }

        /**
         * キーの値を取得する。
         */
        fun getKeyValues(parameter: CParameterSource, objects: List<ACParameterControllableSource>): List<Float> {
            // Both branches return distinct values in the order they were first seen.
            val guid = parameter.guid
            return when (parameter.paramType) {
                CParameterSource.Type.NORMAL -> collectKeyValues(guid, objects)
                // Morph target keys come from each object's morph target set.
                CParameterSource.Type.MORPH_TARGET -> objects.flatMap { obj -> obj.keyformMorphTargetSet.getKeys(guid) }.distinct()
            }
        }

        /**
         * 引数の値に一番近いキーの値を返す
         *
         * @param objects 探索対象となるオブジェクト
         * @param param 探索対象のパラメータ
         * @param targetValue 比較する値
         *
         * @return 引数の値に最も近いキーの値
         */
        fun findNearestKey(
            objects: List<ACParameterControllableSource>,
            param: CParameterSource,
            targetValue: Float,
        ): Float? {
            // The values are taken in the order produced by getKeyValues.
            val iter = getKeyValues(param, objects).iterator()
            if (!iter.hasNext()) return null
            // 1キーしかない場合はそのキー値を返す
            var nearest = iter.next()
            // With one key, that key is returned whatever the target.
            if (!iter.hasNext()) return nearest
            var bestValue = MathUtil.abs(nearest - targetValue)
            do {
                val element = iter.next()
                val curValue = MathUtil.abs(element - targetValue)
                // The comparison is strict, so on a tie the earlier key wins. Example: keys [0,
                // 10] with a target of 5 give 0.
                if (bestValue.compareTo(curValue) > 0) {
                    nearest = element
                    bestValue = curValue
                }
            } while (iter.hasNext())
            return nearest
        }

        fun collectKeyValues(guid: CParameterGuid, objects: List<ACParameterControllableSource>): List<Float> {
            // Objects without a binding contribute nothing, and distinct keeps the first
            // occurrence of each value.
            return objects
                .mapNotNull { obj -> obj.keyformGridSource.findKeyformBinding(guid)?.keys ?: emptyList() }
                .flatten()
                .distinct()
        }

        /**
         * パラメータのキーを反転させる。
         */
        fun reverseKeysFor(parameter: CParameterSource, objects: List<ACParameterControllableSource>, undo: GroupUndo) {
            // パラメータキーを反転させる。
            objects.forEach { obj ->
                val bind = obj.keyformGridSource.findKeyformBinding(parameter.guid)
                // Only objects bound to the parameter have their grids reversed.
                if (bind != null) {
                    obj.keyformGridSource.reverseKeyformsOnParameter(parameter.guid)
                }
            }

            // MorphTarget関連の反転処理
            MorphTargetParameterUtils.reverseKeyformsOnParameter(objects, parameter.guid, undo)
        }

        /**
         * 選択した複数のパラメータのキーを反転させる。
         */
        fun reverseKeysForAll(
            params: List<CParameterSource>,
            objects: List<ACParameterControllableSource>,
            undo: GroupUndo,
        ) {
            // Each parameter is reversed in turn into the same undo group.
            for (param in params) {
                reverseKeysFor(param, objects, undo)
            }
        }

        /**
         * パラメータがいずれかのオブジェクトにバインドされているかを返す
         *
         * @param parameter 調査対象パラメータ
         * @param filteredObjects 調査対象オブジェクト
         */
        fun isBoundToAnyKeyform(parameter: CParameterSource, filteredObjects: List<ACParameterControllableSource>): Boolean {
            // True if at least one object has the guid in its keyform grid or its morph target
            // set.
            return filteredObjects.any {
                it.keyformGridSource.contains(parameter.guid) || it.keyformMorphTargetSet.contains(parameter.guid)
            }
        }
    

        /** This companion, by the name its callers use. */
        val utils get() = this

        /** Starts a new key check: the limit prompts may show again. */
        fun beginKeyCheck() = resetHints()

        /** Whether a key of [parameterGuid] can be added to [grid] (see [checkKeyformBindingLimit]). */
        fun canAddKey(grid: KeyformGridSource, parameterGuid: CParameterGuid): Boolean = checkKeyformBindingLimit(grid, parameterGuid)

        fun maxParameterValue(): Float = getMaxLimit()

        fun minParameterValue(): Float = getMinLimit()

        fun copyParameter(parameterSource: CParameterSource): CParameterSource = copyParameterSource(parameterSource)

        /** The key values of [parameter] on [objects]. */
        fun keyValues(parameter: CParameterSource, objects: List<ACParameterControllableSource>): List<Float> = getKeyValues(parameter, objects)

        /** [value] rounded to the digits the palette shows (3 decimals). */
        fun roundValue(value: Float): Float = MathUtil.roundHalfUpToDigits(value, 3)
    }
}
