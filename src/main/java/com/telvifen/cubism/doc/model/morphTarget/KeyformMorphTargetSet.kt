/*
 * Holds an object's morph targets and their blend-weight constraints, and binds each target to the
 * owning object so its forms can resolve. setup must run after loading or copying, and add passes
 * the set's owner to each new target. Lookups filter targets by parameter guid and match key
 * values within KEY_EPSILON. reinit rebuilds the lists from deep copies of another set's targets
 * and constraints.
 */
package com.telvifen.cubism.doc.model.morphTarget

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.param.CParameter
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import com.telvifen.type.CParameterGuid
import kotlin.math.abs

/**
 * オブジェクトのモーフターゲット（モーフターゲット用のパラメータのキーごとのキーフォーム）と、
 * その混ぜ方の制約。
 */
@SerializableClass
class KeyformMorphTargetSet : ICopyable, ICTreeAccessible {

    /**
     * Renamed for the JVM so the getter does not clash with the explicit getMorphTargets() below.
     */
    @Serialize
    @get:JvmName("morphTargets_")
    val morphTargets: CArrayList<KeyFormMorphTarget> = CArrayList()

    fun getMorphTargets(): CArrayList<KeyFormMorphTarget> = morphTargets

    @Serialize
    var blendWeightConstraintSet: MorphTargetBlendWeightConstraintSet = MorphTargetBlendWeightConstraintSet()

    /** このモーフターゲットを持つオブジェクト（[setup] で結ばれる） */
    @DontSerialize
    @Transient
    var _owner: ACParameterControllableSource? = null

    /** 持ち主と各モーフターゲットを結ぶ（読み込み・複製の後に呼ぶ） */
    fun setup(owner: ACParameterControllableSource) {
        // Binds the set and every target it holds, so that keyform and baseKeyform can resolve.
        _owner = owner
        morphTargets.forEach { it._owner = owner }
    }

    /** モーフターゲットのあるパラメータ */
    val boundParameterGuids: List<CParameterGuid>
        get() = morphTargets.mapNotNull { it.parameterGuid }.distinct()

    /** [parameterGuid] のモーフターゲットがあるとき true */
    fun contains(parameterGuid: CParameterGuid?): Boolean = morphTargets.any { it.parameterGuid == parameterGuid }

    /** [guid] のモーフターゲットか、[guid] にかかわる制約があるとき true */
    fun containsMorphTargetOrConstraint(guid: CParameterGuid): Boolean = contains(guid) || blendWeightConstraintSet.contains(guid)

    /** [parameterGuid] のモーフターゲット */
    fun getMorphTargetList(parameterGuid: CParameterGuid?): List<KeyFormMorphTarget> =
        morphTargets.filter { it.parameterGuid == parameterGuid }

    /** [parameterGuid] のモーフターゲットのキー（昇順） */
    fun getKeys(parameterGuid: CParameterGuid?): List<Float> =
        getMorphTargetList(parameterGuid).mapNotNull { it.keyValue }.distinct().sorted()

    /** [parameterGuid] のキー [value]（[epsilon] 以内）のモーフターゲット */
    fun find(parameterGuid: CParameterGuid?, value: Float, epsilon: Float = KEY_EPSILON): KeyFormMorphTarget? =
        getMorphTargetList(parameterGuid).firstOrNull { t -> t.keyValue?.let { abs(it - value) <= epsilon } == true }

    /**
     * [parameterGuid] にキー [value] を加えられるとき true（0 や、[epsilon] 以内に既にキーがあるときは不可）。
     */
    fun canAddKey(parameterGuid: CParameterGuid, epsilon: Float, value: Float): Boolean =
        abs(value) > epsilon && find(parameterGuid, value, epsilon) == null

    fun add(target: KeyFormMorphTarget) {
        // The target's owner is overwritten with the set's owner, which is null before setup.
        target._owner = _owner
        morphTargets.add(target)
    }

    fun remove(target: KeyFormMorphTarget): Boolean = morphTargets.remove(target)

    /** パラメータ [from] のモーフターゲットと制約を [to] に付け替える */
    fun replaceParameter(from: CParameterGuid, to: CParameterGuid) {
        // Every target of from is moved to to, and the constraints on either side are renamed too.
        morphTargets.filter { it.parameterGuid == from }.forEach { it.parameterGuid = to }
        blendWeightConstraintSet.replaceParameter(from, to)
    }

    /**
     * モーフターゲットが効いているあいだ、キーフォームの描画順・色などの編集を止めるとき true:
     * モーフターゲットのパラメータのどれかが 0 でなく、いまのキーフォーム（[currentKeyform]）が
     * モーフターゲットのキーフォームでないとき（見えている形はモーフした形で、キーフォームそのものではない）。
     *
     * @param viewContext 編集しているビュー（未使用、呼び出し側の文脈）
     */
    fun isExtraEditLimited(viewContext: Any?, currentKeyform: ACForm?, parameters: List<CParameter>): Boolean {
        // Morph targets count as active only when some parameter above KEY_EPSILON has targets; a
        // value of 0.0005 counts as inactive.
        if (morphTargets.isEmpty()) return false
        val active = parameters.any { p -> abs(p.value) > KEY_EPSILON && contains(p.guid) }
        if (!active) return false
        // Compared by identity, so an equal copy of a target keyform still limits editing.
        return currentKeyform == null || morphTargets.none { it.keyform === currentKeyform }
    }

    override fun deepCopy(param: CopyParam): KeyformMorphTargetSet {
        val ret = KeyformMorphTargetSet()
        ret.reinit(this, param)
        return ret
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        // A source of another type throws rather than being partly copied.
        val src = source as? KeyformMorphTargetSet ?: throw IllegalStateException("reinit type mismatch : $source")
        morphTargets.clear()
        // Each target is deep-copied and given this set's owner, or the source's owner if this set
        // has none yet.
        src.morphTargets.mapTo(morphTargets) { (it.deepCopy(param) as KeyFormMorphTarget).also { t -> t._owner = _owner ?: src._owner } }
        blendWeightConstraintSet = src.blendWeightConstraintSet.deepCopy(param)
        if (_owner == null) _owner = src._owner
    }

    @DontSerialize
    override val treeAccess: ListTreeAccess = object : ListTreeAccess(this) {
        override fun getText(selector: TreeSelector): String = "MorphTargets"
        override fun getChildren(selector: TreeSelector): List<Any> = morphTargets
    }

    companion object {
        /** キーの値が同じとみなす差 */
        const val KEY_EPSILON = 0.001f
    }
}
