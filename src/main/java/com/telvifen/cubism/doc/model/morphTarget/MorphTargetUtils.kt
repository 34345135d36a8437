/*
 * Adds and removes morph target keys and their keyforms, and tells whether an object, or the
 * current parameter values, sit on a morph target. It also runs the apply and clear commands.
 * Edits follow one order: create the undo of the keyform list and morph target set, change the
 * set, then call onModified. The commands wrap this in beginEdit and endEdit, and endEdit updates
 * model instances, parameters and the canvas. Removing a target drops its keyform only when
 * nothing else uses it.
 */
package com.telvifen.cubism.doc.model.morphTarget

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.selection.ACParameterControllableSelection
import com.telvifen.type.CFormGuid
import com.telvifen.type.CParameterGuid
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.GroupUndo
import com.telvifen.undo.SimpleUndo
import com.telvifen.util.UUOption
import kotlin.math.abs

/**
 * モーフターゲットの追加・削除と、それにかかわる確かめ。
 *
 * アートメッシュのモーフターゲット（点の移動）はモーフターゲットに対応した書き出しのバージョンで使える。
 * アートメッシュ以外のオブジェクトのモーフターゲット（モーフターゲットの拡張）はさらに新しいバージョンが要る。
 */
object MorphTargetUtils {
    val instance get() = this

    private const val ENHANCEMENT_NOT_SUPPORTED_KEY = "MorphTargetEnhancementNotSupported"

    //------------------------------------------------------------
    // queries
    //------------------------------------------------------------

    /** モーフターゲットを持つオブジェクトのとき true */
    fun isMorphTargetSource(obj: ACParameterControllableSource): Boolean = obj.keyformMorphTargetSet.morphTargets.isNotEmpty()

    /** モーフターゲットの拡張が要るオブジェクト（アートメッシュ以外）のとき true */
    fun isEnhancedObject(obj: ACParameterControllableSource): Boolean = obj !is CArtMeshSource

    /** [obj] にモーフターゲットのパラメータをバインドできるとき true */
    fun supportsBinding(obj: ACParameterControllableSource): Boolean =
        !isEnhancedObject(obj) || ACParameterControllableSource.isMorphTargetEnhancementSupported(obj.modelSource.targetVersion)

    fun showBindingUnsupported() {
        UUOption.showInformationOnFrame(getEnhancementNotSupportedMessage())
    }

    fun getEnhancementNotSupportedMessage(): String =
        Messages.identity("This morph target (on an object other than an art mesh, or with draw order, opacity or colors) is not supported by the export version.")

    fun getEnhancementNotSupportedKey(): String = ENHANCEMENT_NOT_SUPPORTED_KEY

    /**
     * Returns the same text as getEnhancementNotSupportedMessage.
     */
    fun morphTargetEnhancementWarning(): String = getEnhancementNotSupportedMessage()

    /** モーフターゲットのキーを加えるときのもとのキーフォーム */
    fun findKeyForm(source: ACParameterControllableSource): ACForm? = KeyFormMorphTarget.baseKeyformOf(source)

    /**
     * [parameters] のいまの値で、[owner] のモーフターゲットのどれかのキーにちょうどあり、ほかの
     * モーフターゲットのパラメータがどれも 0 のとき、そのモーフターゲット（編集するキーフォーム）。
     */
    fun findMorphTarget(owner: ACParameterControllableSource, parameters: CParameterSet): KeyFormMorphTarget? {
        val set = owner.keyformMorphTargetSet
        if (set.morphTargets.isEmpty()) return null
        var found: KeyFormMorphTarget? = null
        // Each bound parameter with a nonzero value must sit on a key, and only one of them may be
        // nonzero. Example: P1 = 1 with a key at 1 and P2 = 0 gives P1's target. If P2 = 0.3 as
        // well, the result is null, and all parameters at 0 also give null.
        for (guid in set.boundParameterGuids) {
            // A parameter absent from the set counts as zero.
            val p = parameters[guid] ?: continue
            if (abs(p.value) <= KeyformMorphTargetSet.KEY_EPSILON) continue
            if (found != null) return null
            // The match tolerance is the parameter's snap epsilon, but never less than
            // KEY_EPSILON.
            found = set.find(guid, p.value, p.source.snapEpsilon.coerceAtLeast(KeyformMorphTargetSet.KEY_EPSILON)) ?: return null
        }
        // A found target that has no owner is tied to this object.
        return found?.also { if (it._owner == null) it._owner = owner }
    }

    /** [sources] のどれかがいまモーフターゲットのキーにあるとき true */
    fun isAtMorphTarget(sources: List<ACParameterControllableSource>, parameters: CParameterSet): Boolean =
        sources.any { findMorphTarget(it, parameters) != null }

    //------------------------------------------------------------
    // edit
    //------------------------------------------------------------

    /** [source] のモーフターゲット・キーフォームの一覧の Undo（変更の前に作る） */
    fun createUndo(source: ACParameterControllableSource, name: String = "Morph Target"): ACUndoable = GroupUndo(name).apply {
        this += source.handler.createUndo_forKeyformGridSourceEdit(name)
        this += SimpleUndo(name, source.keyformMorphTargetSet)
    }

    /** [objects] のモーフターゲットの Undo を [undo] に加える（キーを加える前に呼ぶ） */
    fun addKeysWithUndo(objects: List<ACParameterControllableSource>, undo: GroupUndo) {
        // Only records undo. The keys are added by addKey, which records no undo itself.
        objects.forEach { undo += createUndo(it, "Add Morph Target Keys") }
    }

    /**
     * [source] のパラメータ [paramGuid] のキー [keyValue] に、[baseKeyform] を写したキーフォームの
     * モーフターゲットを加える（既にあればそれを返す）。
     */
    fun addKey(source: ACParameterControllableSource, baseKeyform: ACForm, paramGuid: CParameterGuid, keyValue: Float): KeyFormMorphTarget {
        val set = source.keyformMorphTargetSet
        // Binds the set to the source if that has not been done yet.
        if (set._owner == null) set.setup(source)
        // If a key already exists at this value, it is returned without creating a keyform.
        set.find(paramGuid, keyValue)?.let { return it }
        val form = baseKeyform.copy()
        // The copy gets a fresh guid so it is a keyform separate from its base, and the target
        // stores both guids.
        form.guid = CFormGuid()
        source.addKeyform(form)
        val target = KeyFormMorphTarget(source, paramGuid, keyValue, form.guid, baseKeyform.guid)
        set.add(target)
        source.onModified()
        return target
    }

    /** [source] のパラメータ [paramGuid] のキー [key] のモーフターゲットを除く（Undo を [undo] に加える） */
    fun removeKeys(source: ACParameterControllableSource, paramGuid: CParameterGuid, key: Float, undo: GroupUndo) {
        val target = source.keyformMorphTargetSet.find(paramGuid, key) ?: return
        undo += createUndo(source, "Remove Morph Target Key")
        removeTarget(source, target)
    }

    /** [source] のパラメータ [paramGuid] のすべてのモーフターゲットを除く（Undo を [undo] に加える） */
    fun removeKeys(source: ACParameterControllableSource, paramGuid: CParameterGuid, undo: GroupUndo) {
        // Nothing is recorded when the object has neither morph targets nor constraints on this
        // parameter.
        if (!source.keyformMorphTargetSet.containsMorphTargetOrConstraint(paramGuid)) return
        undo += createUndo(source, "Remove Morph Target Keys")
        removeMorphTarget(source, paramGuid)
    }

    /** [objects] から、パラメータ [paramGuid] のモーフターゲットと制約を除く（Undo を [undo] に加える） */
    fun removeMorphTarget(objects: List<ACParameterControllableSource>, paramGuid: CParameterGuid, undo: GroupUndo) {
        objects.forEach { removeKeys(it, paramGuid, undo) }
    }

    /** [source] から、パラメータ [paramGuid] のモーフターゲット（とそのキーフォーム）と制約を除く */
    fun removeMorphTarget(source: ACParameterControllableSource, paramGuid: CParameterGuid) {
        source.keyformMorphTargetSet.getMorphTargetList(paramGuid).forEach { removeTarget(source, it) }
        // Constraints that use the parameter are removed as well.
        source.keyformMorphTargetSet.blendWeightConstraintSet.removeByParameter(paramGuid)
        source.onModified()
    }

    private fun removeTarget(source: ACParameterControllableSource, target: KeyFormMorphTarget) {
        // The target leaves the set before the usage check, so its own keyform guid does not count
        // as used.
        source.keyformMorphTargetSet.remove(target)
        val guid = target.keyformGuid ?: return
        // ほかのモーフターゲット・グリッドが使っていなければキーフォームも捨てる
        val used = source.keyformMorphTargetSet.morphTargets.any { it.keyformGuid == guid || it.baseKeyformGuid == guid } ||
            source.keyformGridSource.getKeyformOnGridFor(guid).isNotEmpty()
        if (!used) source.removeKeyform(guid)
    }

    /** モデルのモーフターゲットを結び直し、実行時のモデルに反映する */
    fun updateMorphTargets(modelSource: CModelSource) {
        // Every object is bound again before the instances are updated.
        modelSource.allObjects.forEach { it.keyformMorphTargetSet.setup(it) }
        modelSource.updateModelInstances()
    }

    //------------------------------------------------------------
    // commands
    //------------------------------------------------------------

    /** いま選んでいるオブジェクト（無ければモーフターゲットを持つすべてのオブジェクト） */
    private fun targetObjects(ctrl: CEAppCtrl, modelSource: CModelSource): List<ACParameterControllableSource> {
        val selected = ctrl.currentEditMode?.selector?.getSelected().orEmpty()
            .mapNotNull { (it as? ACParameterControllableSelection)?.source }
            .filter { isMorphTargetSource(it) }
        // Selected objects without morph targets are ignored. When none remain, all model objects
        // that have morph targets are used instead.
        return selected.ifEmpty { modelSource.allObjects.filter { isMorphTargetSource(it) } }
    }

    /**
     * Takes the model of the first selected object, or else the model document that is the current
     * document.
     */
    private fun currentModelSource(ctrl: CEAppCtrl): CModelSource? =
        (ctrl.currentEditMode?.selector?.getSelected()?.firstOrNull() as? ACParameterControllableSelection)?.source?._modelSource
            ?: ctrl.completePack.allModelDocs.firstOrNull { it === ctrl.currentDoc }?.modelSource

    /**
     * いまのパラメータの値で効いているモーフターゲットの差分を、選んだオブジェクトのすべてのグリッドの
     * キーフォームに焼き込む（モーフターゲットのパラメータは 0 に戻す）。
     */
    fun applyMorphTargets(ctrl: CEAppCtrl) {
        val modelSource = currentModelSource(ctrl) ?: return
        val model = modelSource.currentInstance ?: return
        val editMode = ctrl.currentEditMode ?: return
        val objects = targetObjects(ctrl, modelSource)
        if (objects.isEmpty()) return
        val undo = editMode.beginEdit("Apply Morph Targets")
        for (source in objects) {
            // For each bound parameter, a delta is resolved from the current instance's values
            // before any keyform changes. Parameters with no result are dropped, and an object
            // with no deltas at all is skipped.
            val deltas = source.keyformMorphTargetSet.boundParameterGuids.mapNotNull { MorphTargetApplier.resolveForm(it, source, model.parameterSet) }
            if (deltas.isEmpty()) continue
            undo += source.handler.createUndo_forKeyformEdit("Apply Morph Targets")
            val morphForms = source.keyformMorphTargetSet.morphTargets.mapNotNull { it.keyform }.toSet()
            // Keyforms that serve as morph targets are left out. Each of the other keyforms gets
            // every delta blended in at weight 1, then postBlend and postProcess.
            for (keyform in source.keyforms.filter { it !in morphForms }) {
                deltas.forEach { keyform.blend(it, 1f) }
                keyform.postBlend()
                MorphTargetApplier.postProcess(keyform)
            }
            source.onModified()
        }
        // Every parameter that is a morph target parameter of any processed object is then set to
        // 0 on the current instance.
        model.parameterSet.parameters.filter { p -> objects.any { it.keyformMorphTargetSet.contains(p.guid) } }.forEach { it.value = 0f }
        editMode.endEdit {
            modelSource.updateModelInstances()
            ctrl.completePack.updateParameter()
            ctrl.completePack.repaintCanvas()
        }
    }

    /** 選んだオブジェクト（無ければすべて）のモーフターゲットと制約をすべて除く */
    fun clearMorphTargets(ctrl: CEAppCtrl) {
        val modelSource = currentModelSource(ctrl) ?: return
        val editMode = ctrl.currentEditMode ?: return
        val objects = targetObjects(ctrl, modelSource)
        if (objects.isEmpty()) return
        val undo = editMode.beginEdit("Clear Morph Targets")
        for (source in objects) {
            undo += createUndo(source, "Clear Morph Targets")
            source.keyformMorphTargetSet.boundParameterGuids.forEach { removeMorphTarget(source, it) }
            // Clears constraints that removeMorphTarget did not remove, such as those whose
            // parameters have no morph target.
            source.keyformMorphTargetSet.blendWeightConstraintSet.constraints.clear()
        }
        editMode.endEdit {
            modelSource.updateModelInstances()
            ctrl.completePack.updateParameter()
            ctrl.completePack.repaintCanvas()
        }
    }
}
