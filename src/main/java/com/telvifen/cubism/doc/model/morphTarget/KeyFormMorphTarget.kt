/*
 * Serializable record that ties a morph-target parameter key value to a keyform guid and a base
 * keyform guid. The forms are resolved through the transient owner, so keyform and baseKeyform are
 * null until an owner is attached by the constructor, by reinit, or by KeyformMorphTargetSet.setup
 * or add. The companion finds a source's base keyform and the morph-target keyform at the model's
 * current parameter values.
 */
package com.telvifen.cubism.doc.model.morphTarget

import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CFormGuid
import com.telvifen.type.CParameterGuid

/**
 * オブジェクトのモーフターゲット: モーフターゲットのパラメータ（[parameterGuid]）のキー [keyValue] での
 * キーフォーム（[keyform]、オブジェクトのキーフォームのひとつ。グリッドには置かない）。パラメータが
 * 0 から [keyValue] へ動くにつれて、もとのキーフォーム（[baseKeyform]）からの差分が足される。
 */
@SerializableClass
class KeyFormMorphTarget() : IKeyFormMorphTarget<KeyFormMorphTarget>, ICopyable, ICTreeAccessible {

    /**
     * The getter is renamed for the JVM because the explicit getParameterGuid() below would
     * otherwise have the same JVM signature.
     */
    @Serialize
    @get:JvmName("parameterGuid_")
    var parameterGuid: CParameterGuid? = null

    /**
     * Nullable; code that weights or sorts targets skips those whose value is null.
     */
    @Serialize
    override var keyValue: Float? = null

    /** モーフターゲットのキーフォーム（持ち主のキーフォームのひとつ） */
    @Serialize
    var keyformGuid: CFormGuid? = null

    /** 差分のもとのキーフォーム */
    @Serialize
    var baseKeyformGuid: CFormGuid? = null

    /**
     * Not serialized, so it must be attached again after loading, through the set's setup.
     */
    @DontSerialize
    @Transient
    var _owner: ACParameterControllableSource? = null

    constructor(owner: ACParameterControllableSource?, parameterGuid: CParameterGuid, keyValue: Float, keyformGuid: CFormGuid, baseKeyformGuid: CFormGuid?) : this() {
        this._owner = owner
        this.parameterGuid = parameterGuid
        this.keyValue = keyValue
        this.keyformGuid = keyformGuid
        this.baseKeyformGuid = baseKeyformGuid
    }

    fun getParameterGuid(): CParameterGuid? = parameterGuid

    val owner: ACParameterControllableSource?
        get() = _owner

    /** The parameter of [parameterGuid] in the owner's model (null when either is unknown). */
    val parameterSource: CParameterSource?
        get() = parameterGuid?.let { _owner?._modelSource?.parameterSourceSet?.get(it) }

    /**
     * Null when there is no guid, no owner, or the owner has no form with this guid.
     */
    val keyform: ACForm?
        get() = keyformGuid?.let { _owner?.findKeyForm(it) }

    /** 差分のもとのキーフォーム（無くなっていれば持ち主のグリッドのもとのキーフォーム） */
    val baseKeyform: ACForm?
        get() {
            val owner = _owner ?: return null
            // A stored base that no longer resolves falls back to the owner's grid base; the
            // result is null only without an owner or when that fallback is null too.
            return baseKeyformGuid?.let { owner.findKeyForm(it) } ?: gridBaseKeyform(owner)
        }

    override fun deepCopy(param: CopyParam): KeyFormMorphTarget {
        val ret = KeyFormMorphTarget()
        ret.reinit(this, param)
        return ret
    }

    /**
     * Only the guids and the key are copied; the owner is taken from the source only if none is
     * set, so a fresh deepCopy shares the original's owner until setup.
     */
    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as KeyFormMorphTarget
        parameterGuid = src.parameterGuid
        keyValue = src.keyValue
        keyformGuid = src.keyformGuid
        baseKeyformGuid = src.baseKeyformGuid
        if (_owner == null) _owner = src._owner
    }

    @DontSerialize
    override val treeAccess: ListTreeAccess = object : ListTreeAccess(this) {
        override fun getText(selector: TreeSelector): String = toString()
        // The keyform appears as a child only when it resolves.
        override fun getChildren(selector: TreeSelector): List<Any> = listOfNotNull(keyform)
    }

    /** もとのキーフォームが表れるパラメータの値（モーフターゲットの重みが 0 になる値） */
    val baseKeyValue: Float
        get() = 0f

    override fun toString(): String = "MorphTarget($parameterGuid = $keyValue : $keyformGuid)"

    companion object {
        /** グリッドのもとのキーフォーム（既定値にもっとも近いもの） */
        private fun gridBaseKeyform(source: ACParameterControllableSource): ACForm? =
            try {
                // If getDefaultKeyForm throws, the first keyform is used; with no keyforms the
                // result is null.
                source.getDefaultKeyForm()
            } catch (e: Exception) {
                source.keyforms.firstOrNull()
            }

        /**
         * [source] のモーフターゲットの差分のもとのキーフォーム（モーフターゲットがあればその最初のもの、
         * 無ければグリッドのもとのキーフォーム）。
         */
        fun baseKeyformOf(source: ACParameterControllableSource): ACForm? =
            source.keyformMorphTargetSet.morphTargets.firstNotNullOfOrNull { it.baseKeyform } ?: gridBaseKeyform(source)

        /** [baseKeyformOf] と同じ */
        fun findForm(source: ACParameterControllableSource): ACForm? = baseKeyformOf(source)

        /**
         * モデルのいまのパラメータの値がちょうどモーフターゲットのキーにあるとき、そのキーフォーム。
         */
        fun getMorphTargetForm(source: ACParameterControllableSource): ACForm? {
            // Without a model or a current instance, there is no form.
            val parameters = source._modelSource?.currentInstance?.parameterSet ?: return null
            return MorphTargetUtils.findMorphTarget(source, parameters)?.keyform
        }

        /** [getMorphTargetForm] と同じ（モデリングビューのモデルのパラメータで見る） */
        fun getMorphTargetFromModelingView(source: ACParameterControllableSource): ACForm? = getMorphTargetForm(source)
    }
}
