/*
 * Builds a derived keyform grid and morph-target set for an object's extended-interpolation
 * extension, with extra keys between the existing ones. It also decides when that rebuild runs.
 * apply calls rebuild, which deep-copies the owner's grid and morph-target set, passes each
 * qualifying entry to extendAxis or extendMorphTargets, and stores the results on the extension.
 * Both paths place keys with newKeys and make every in-between keyform with createForm. Shared
 * state is the extension's isDirty flag, its generated keyform lists and its two result fields.
 * refresh and update only mark extensions dirty unless forced; runNecessaryInterpolate or
 * interpolate rebuild later, and flush shows the results.
 */
package com.telvifen.cubism.doc.model.interpolator.extendedInterpolation

import com.telvifen.core.CopyParam
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.interpolator.KeyOnParameter
import com.telvifen.cubism.doc.model.interpolator.KeyformBindingSource
import com.telvifen.cubism.doc.model.interpolator.KeyformGridAccessKey
import com.telvifen.cubism.doc.model.interpolator.KeyformGridSource
import com.telvifen.cubism.doc.model.interpolator.KeyformOnGrid
import com.telvifen.cubism.doc.model.morphTarget.KeyFormMorphTarget
import com.telvifen.cubism.doc.model.morphTarget.KeyformMorphTargetSet
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CFormGuid
import com.telvifen.type.CParameterGuid
import com.telvifen.ui.CWidget
import com.telvifen.util.log.AppLogger

/**
 * 拡張補間の操作: 設定の編集と、拡張補間のグリッド・キーフォームの作成。
 *
 * 作り方: 設定のあるパラメータの軸で、隣り合うキーの間に [CExtendedInterpolationExtension.Entry.divisionCount]
 * 個のキーを足す。足したキーのキーフォームは、両側のキーフォームを線形に混ぜ（不透明度・色など）、
 * 点の位置だけはその軸のすべてのキーフォームの同じ点を通る曲線で決める（楕円弧ではキーの値を角度とする）。
 */
object ExtendedInterpolationActions {
    val instance get() = this

    //------------------------------------------------------------
    // generation
    //------------------------------------------------------------

    /** [extension] のグリッド・キーフォームを作り直す（[force] でなければ必要なときだけ） */
    fun apply(extension: CExtendedInterpolationExtension, force: Boolean) {
        // Without force, an extension that is not dirty is left as it is.
        if (!force && !extension.isDirty) return
        // With no owner, nothing runs and isDirty stays set, because the return comes before the
        // flag is cleared.
        val owner = extension._owner ?: return
        // A failure in any entry aborts the whole rebuild; the error is logged and clearGenerated
        // is called on the extension.
        try {
            rebuild(extension, owner)
        } catch (e: Exception) {
            AppLogger.error("extended interpolation failed : $owner : ${e.message}")
            extension.clearGenerated()
        }
        // The flag is cleared after a failure too, so a failing setting is not retried until
        // something marks it dirty again.
        extension.isDirty = false
        owner.onModified()
    }

    private fun rebuild(extension: CExtendedInterpolationExtension, owner: ACParameterControllableSource) {
        // createForm results are appended to these lists during the run, so they are emptied first
        // to hold only this run's forms.
        extension.normalExtendedKeyforms.clear()
        extension.morphTargetExtendedKeyforms.clear()
        val grid = owner.keyformGridSource
        // An entry qualifies only if it is enabled, has a positive division count, has a guid, and
        // the grid binds that guid with at least two keys; newKeys needs at least one segment.
        // Parameters that exist only as morph targets fail here and are handled from the
        // morph-target set below.
        val normalEntries = extension.entries.filter { e -> e.enabled && e.divisionCount > 0 && (grid.findKeyformBinding(e.parameterGuid ?: return@filter false)?.keys?.size ?: 0) >= 2 }
        if (normalEntries.isEmpty()) {
            extension.extendedKeyformGridSource = null
        } else {
            // The source grid is never edited: work starts on a deep copy that is bound to the
            // owner.
            var current = grid.deepCopy(CopyParam.backupParam).also { it.setup(owner) }
            // Entries are applied in order, each to the grid returned by the previous one. For
            // example, bindings with 3 and 2 keys, each with division 1, end with 5 and 3 keys.
            for (entry in normalEntries) current = extendAxis(owner, extension, current, entry)
            extension.extendedKeyformGridSource = current
        }

        val morphSet = owner.keyformMorphTargetSet
        val morphEntries = extension.entries.filter { e -> e.enabled && e.divisionCount > 0 && morphSet.contains(e.parameterGuid) }
        if (morphEntries.isEmpty()) {
            extension.extendedKeyformMorphTargetSet = null
        } else {
            // The copy is bound to the owner so that targets added later can resolve their
            // keyforms.
            val set = morphSet.deepCopy(CopyParam.backupParam)
            set.setup(owner)
            for (entry in morphEntries) extendMorphTargets(owner, extension, set, entry)
            extension.extendedKeyformMorphTargetSet = set
        }
    }

    /** 新しいキーの値と、それがどの区間（[segment] 番目のキーからの割合 [t]）にあるか */
    private class NewKey(val value: Float, val segment: Int, val t: Float)

    /**
     * For n keys and division d, returns (n-1)(d+1)+1 keys: each original key with t 0, followed
     * by d evenly spaced values. For keys [0, 10, 30] and d = 1 it gives 0, 5 (segment 0, t 0.5),
     * 10, 20 (segment 1, t 0.5), 30. The last key gets segment n-1 and t 0, so it is treated as an
     * existing key.
     */
    private fun newKeys(keys: List<Float>, division: Int): List<NewKey> {
        val ret = ArrayList<NewKey>()
        for (i in 0 until keys.size - 1) {
            ret.add(NewKey(keys[i], i, 0f))
            for (m in 1..division) {
                // t is m/(d+1); d = 3 gives 0.25, 0.5 and 0.75.
                val t = m.toFloat() / (division + 1)
                ret.add(NewKey(keys[i] + (keys[i + 1] - keys[i]) * t, i, t))
            }
        }
        ret.add(NewKey(keys.last(), keys.size - 1, 0f))
        return ret
    }

    /** [grid] の [entry] の軸にキーを足したグリッド */
    private fun extendAxis(
        owner: ACParameterControllableSource,
        extension: CExtendedInterpolationExtension,
        grid: KeyformGridSource,
        entry: CExtendedInterpolationExtension.Entry
    ): KeyformGridSource {
        // rebuild's filter guarantees the guid and the binding on the first pass; later passes
        // still find it because every binding is copied into the new grid.
        val guid = entry.parameterGuid!!
        val binding = grid.findKeyformBinding(guid)!!
        // This snapshot of the original keys is what the keyIndex values of the existing grid
        // positions refer to.
        val keys = binding.keys.toList()
        val added = newKeys(keys, entry.divisionCount)

        val ret = KeyformGridSource()
        // Maps each old binding to its copy, so that the access keys of the other axes can be
        // pointed at the new grid's bindings.
        val bindingMap = HashMap<KeyformBindingSource, KeyformBindingSource>()
        for (b in grid.keyformBindings) {
            // Only the extended axis gets the new key values; every other binding keeps its keys.
            val copy = KeyformBindingSource(ret, b.parameterGuid, if (b === binding) added.map { it.value } else b.keys.toList())
            bindingMap[b] = copy
            ret.keyformBindings.add(copy)
        }
        val newBinding = bindingMap[binding]!!

        // この軸のキーの組が同じ（ほかの軸のキーが同じ）キーフォームの並びごとに作る
        val columns = grid.keyformsOnGrid.groupBy { it.accessKey.without(guid) }
        for ((others, column) in columns) {
            // Forms are ordered by key index; a missing grid position or an unresolved keyform
            // yields null.
            val forms = keys.indices.map { i ->
                column.firstOrNull { it.accessKey.keyOf(guid)?.keyIndex == i }?.let { owner.findKeyForm(it.keyformKey) }
            }
            // An incomplete line is skipped, so none of its positions appear in the new grid.
            if (forms.any { it == null }) continue
            val line = forms.requireNoNulls()
            // If an old binding has no copy, the original binding is kept.
            val otherKeys = others.keys.map { KeyOnParameter(bindingMap[it.binding] ?: it.binding, it.keyIndex) }
            // Each new key becomes a grid position at its index. A key with t 0 reuses the
            // existing form's guid; any other key gets a new form, which is recorded in
            // normalExtendedKeyforms.
            added.forEachIndexed { index, nk ->
                val formGuid = if (nk.t == 0f) line[nk.segment].guid else
                    createForm(line, keys, nk, entry.type).also { extension.normalExtendedKeyforms.add(it) }.guid
                ret.keyformsOnGrid.add(KeyformOnGrid(KeyformGridAccessKey(otherKeys + KeyOnParameter(newBinding, index)), formGuid))
            }
        }
        ret.setup(owner)
        return ret
    }

    /** [set] の [entry] のパラメータのモーフターゲットの間に、曲線で補間したモーフターゲットを足す */
    private fun extendMorphTargets(
        owner: ACParameterControllableSource,
        extension: CExtendedInterpolationExtension,
        set: KeyformMorphTargetSet,
        entry: CExtendedInterpolationExtension.Entry
    ) {
        // Entries without a guid are ignored here.
        val guid = entry.parameterGuid ?: return
        // The positive and negative sides are handled separately, because each side interpolates
        // outward from the base form at value 0.
        for (positive in listOf(true, false)) {
            // Keeps the targets on this side that have a resolvable keyform, sorted by magnitude
            // so the line runs from 0 outward; for example, keys -1 and -0.5 become [-0.5, -1].
            val targets = set.getMorphTargetList(guid).filter { t -> t.keyValue?.let { (it > 0f) == positive && it != 0f } == true && t.keyform != null }
                .sortedBy { kotlin.math.abs(it.keyValue!!) }
            // The base comes from the nearest target; a side whose base does not resolve is
            // skipped.
            val base = targets.firstOrNull()?.baseKeyform ?: continue
            val line = listOf(base) + targets.map { it.keyform!! }
            // Prepending 0 and the base form makes the base the first point of the curve, so for
            // targets at 0.5 and 1 the keys are [0, 0.5, 1].
            val keys = listOf(0f) + targets.map { it.keyValue!! }
            for (nk in newKeys(keys, entry.divisionCount)) {
                // Keys with t 0 are the base and the existing targets, so only in-between targets
                // are created.
                if (nk.t == 0f) continue
                val form = createForm(line, keys, nk, entry.type)
                extension.morphTargetExtendedKeyforms.add(form)
                // Each new target is added to the copied set with the same base, which also gives
                // it the set's owner.
                set.add(KeyFormMorphTarget(owner, guid, nk.value, form.guid, base.guid))
            }
        }
    }

    /**
     * [line]（キー [keys] のキーフォーム）の、[nk] の位置のキーフォーム: 両側を線形に混ぜ、点は曲線で補間する。
     */
    private fun createForm(line: List<ACForm>, keys: List<Float>, nk: NewKey, type: ExtendedInterpolationType): ACForm {
        val a = line[nk.segment]
        // segment+1 always exists here, because only keys with t greater than 0 reach createForm,
        // and those keys have a segment below the last index.
        val b = line[nk.segment + 1]
        val form = a.copy()
        // The copy of a gives the right form type and structure; a new guid keeps it distinct from
        // a.
        form.guid = CFormGuid()
        form.zero()
        // Zero, then blend with 1-t and t, gives a linear mix; t 0.25 yields 75% of a and 25% of
        // b.
        form.blend(a, 1f - nk.t)
        form.blend(b, nk.t)
        form.postBlend()
        val points = form.allPointRef
        val lines = line.map { it.allPointRef }
        // If any form on the line has a different point count, the curve step is skipped and only
        // the linear mix is returned.
        if (lines.any { it.size != points.size }) return form
        val out = GVector2()
        // For each point index j, a curve of the chosen type is fitted through the j-th point of
        // every form on the line, with keys as the parameter values, and evaluated at this segment
        // and t.
        for (j in points.indices) {
            val interpolator = type.createInterpolator()
            interpolator.setPoints(lines.map { GVector2(it[j].pos.x, it[j].pos.y) }, true, null, keys)
            // A null result leaves that point at its linearly mixed position.
            val p = interpolator.getPtAt(nk.segment, nk.t, out) ?: continue
            // out is reused on every iteration, so its value is copied into a new vector before
            // moving the point.
            points[j].moveToOnLocal(GVector2(p.x, p.y))
        }
        return form
    }

    //------------------------------------------------------------
    // refresh
    //------------------------------------------------------------

    private fun extensionOf(source: ACParameterControllableSource): CExtendedInterpolationExtension? =
        source.findExtension<CExtendedInterpolationExtension>()

    /** [source] のキーフォームが変わった: 作り直す（[force] でなければ印を付けるだけ） */
    fun refresh(source: ACParameterControllableSource, force: Boolean) {
        val ext = extensionOf(source) ?: return
        // The extension is always marked dirty; it is rebuilt at once only when force is set and
        // the extension is enabled.
        ext.isDirty = true
        if (force && ext.enabled) apply(ext, true)
    }

    fun refreshInterpolation(objects: List<ACParameterControllableSource>, force: Boolean) {
        objects.forEach { refresh(it, force) }
    }

    /** [source] の作ったグリッド・キーフォームを捨てる（次の [apply] で作り直す） */
    fun reset(source: ACParameterControllableSource) {
        extensionOf(source)?.clearGenerated()
    }

    /** グリッドのバインディングが変わった [targets]: 無くなったパラメータの設定を除き、作り直す */
    fun update(targets: List<ACParameterControllableSource>, force: Boolean) {
        for (source in targets) {
            val ext = extensionOf(source) ?: continue
            ext.entries.removeAll { e ->
                val guid = e.parameterGuid
                // Keeps an entry only if its guid is still bound in the grid or still has morph
                // targets.
                guid == null || (source.keyformGridSource.findKeyformBinding(guid) == null && !source.keyformMorphTargetSet.contains(guid))
            }
            ext.isDirty = true
            // Unlike refresh, force here rebuilds without checking ext.enabled.
            if (force) apply(ext, true)
        }
    }

    /** バインディング [binding] を外す: その持ち主の拡張補間の、そのパラメータの設定を除く */
    fun releaseBinding(binding: KeyformBindingSource) {
        val owner = binding.gridSource?._owner ?: return
        val ext = extensionOf(owner) ?: return
        // Drops this parameter's entries and clears the generated data; nothing is rebuilt here.
        ext.entries.removeAll { it.parameterGuid == binding.parameterGuid }
        ext.clearGenerated()
    }

    /** [modelSource] の作り直しが要る拡張補間をすべて作り直す */
    private fun interpolateAll(modelSource: CModelSource, force: Boolean): Boolean {
        var changed = false
        for (obj in modelSource.allObjects) {
            val ext = extensionOf(obj) ?: continue
            // Disabled extensions are skipped even when force is set; without force, only dirty
            // ones are rebuilt.
            if (!ext.enabled || (!force && !ext.isDirty)) continue
            apply(ext, true)
            changed = true
        }
        return changed
    }

    /** 開いているモデルの、作り直しが要る拡張補間を作り直す */
    fun runNecessaryInterpolate(pack: CECompletePack) {
        var changed = false
        // Model instances are not updated here; the canvas is repainted only if at least one
        // extension was rebuilt.
        pack.allModelDocs.forEach { if (interpolateAll(it.modelSource, false)) changed = true }
        if (changed) pack.repaintCanvas()
    }

    /** 開いているモデルのすべての拡張補間を作り直す */
    fun interpolate(pack: CECompletePack) {
        // Every enabled extension is rebuilt, then flush runs whether or not anything changed.
        pack.allModelDocs.forEach { interpolateAll(it.modelSource, true) }
        flush(pack)
    }

    /** 作り直した結果を画面に出す */
    fun flush(pack: CECompletePack) {
        // Model instances are updated first, so the inspector and the canvas show the new results.
        pack.allModelDocs.forEach { it.modelSource.updateModelInstances() }
        pack.updateInspector()
        pack.repaintCanvas()
    }

    /** 拡張補間の設定が変わった（Undo・Redo を含む） */
    fun notifyChanged(owner: ACParameterControllableSource, invalidateInspector: Boolean) {
        // The rebuild runs without checking isDirty or enabled.
        extensionOf(owner)?.let { apply(it, true) }
        owner._modelSource?.updateModelInstances()
        val pack = CEAppCtrl.getInstance().completePack
        if (invalidateInspector) pack.updateInspector()
        pack.repaintCanvas()
    }

    //------------------------------------------------------------
    // commands
    //------------------------------------------------------------

    /**
     * パラメータ [parameterGuid] の拡張補間を、選んだオブジェクト [objects] に [type] で設定する
     * （[type] が null なら設定を除く）。
     */
    fun setExtendedInterpolation(parameterGuid: CParameterGuid, type: ExtendedInterpolationType?, objects: List<ACParameterControllableSource>) {
        val pack = CEAppCtrl.getInstance().completePack
        // With no edit mode, nothing changes and no undo is recorded.
        val editMode = pack.currentEditMode ?: return
        // One undo group covers the changes to all objects.
        val undo = editMode.beginEdit("Extended Interpolation")
        for (source in objects) {
            // Objects that neither bind this parameter in their grid nor have morph targets for it
            // are skipped.
            if (source.keyformGridSource.findKeyformBinding(parameterGuid) == null && !source.keyformMorphTargetSet.contains(parameterGuid)) continue
            var ext = extensionOf(source)
            if (ext == null) {
                // Removing a setting from an object that has no extension does nothing.
                if (type == null) continue
                ext = CExtendedInterpolationExtension(source)
                val added = ext
                // The new extension is attached as an undoable step whose undo removes it again.
                undo += com.telvifen.undo.LambdaUndo("Add Extension", source, { it.removeExtension(added) }, { it.addExtension(added) }).also { it.forceRedo() }
            }
            ExtensionUndoHelper(ext).applyWithUndo(undo, "Extended Interpolation", true)
            if (type == null) {
                ext.entries.removeAll { it.parameterGuid == parameterGuid }
            } else {
                // An existing entry gets its type overwritten and is re-enabled, and the extension
                // is enabled as well.
                ext.getOrCreateEntry(parameterGuid, type).also { it.type = type; it.enabled = true }
                ext.enabled = true
            }
            apply(ext, true)
        }
        // The block given to endEdit updates the model instances of all passed objects, then the
        // inspector, then the canvas.
        editMode.endEdit {
            objects.forEach { it._modelSource?.updateModelInstances() }
            pack.updateInspector()
            pack.repaintCanvas()
        }
    }

    /**
     * パラメータ操作ポップアップの更新（行の描画のたびに呼ばれる）: キーの削除ボタン [anchor] を、[objects] の
     * どれかがパラメータ [parameterGuid] にキーを持つ（[paramType] がモーフターゲットならモーフターゲットを持つ）
     * ときだけ押せるようにする。
     */
    fun editExtendedInterpolation(anchor: CWidget?, parameterGuid: CParameterGuid, paramType: CParameterSource.Type, objects: List<ACParameterControllableSource>?) {
        val button = anchor ?: return
        // A null list means no keys, so the button is disabled.
        val hasKeys = objects.orEmpty().any {
            if (paramType == CParameterSource.Type.MORPH_TARGET) it.keyformMorphTargetSet.contains(parameterGuid)
            else it.keyformGridSource.findKeyformBinding(parameterGuid) != null
        }
        // isEnabled is written only when it differs, because this runs on every row draw.
        if (button.isEnabled != hasKeys) button.isEnabled = hasKeys
    }

    /**
     * キーの削除ボタンが押されたとき: [objects] のパラメータ [parameterGuid] に拡張補間があれば、キーを除く前に
     * いまのキーフォームから作り直しておく（設定は変えない）。
     */
    fun applyExtendedInterpolation(parameterGuid: CParameterGuid, paramType: CParameterSource.Type, objects: List<ACParameterControllableSource>?, viewContext: Any?) {
        objects.orEmpty().forEach { source ->
            val ext = extensionOf(source) ?: return@forEach
            // Only extensions that are enabled and have an entry for this parameter are rebuilt.
            if (ext.enabled && ext.findEntry(parameterGuid) != null) apply(ext, true)
        }
    }
}
