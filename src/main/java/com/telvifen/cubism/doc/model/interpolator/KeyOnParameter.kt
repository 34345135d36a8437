/*
 * Names one key of a keyform binding by its index in binding.keys and reads that key's parameter
 * value. Equality and hashing use only the binding's parameter GUID and the index. deepCopy works
 * through reinit, so a binding already copied in the same pass is reused.
 */
package com.telvifen.cubism.doc.model.interpolator

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.guard.GuidGuard
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CParameterGuid

/**
 * キーバインディングのインデックスが指す位置
 *
 * @property binding キーバインディング情報
 * @property keyIndex キーバインディング上のインデックス
 */
@SerializableClass
class KeyOnParameter(
        binding: KeyformBindingSource = KeyformBindingSource(),
        keyIndex: Int = 0
) : ICopyable
{
    // Properties //////////////////////////////////////////////////////////
    @Serialize
    var binding: KeyformBindingSource = binding
        private set

    /// キーバインディング上のインデックス
    @Serialize
    var keyIndex: Int = keyIndex

    @DontSerialize
    val parameterGuid: CParameterGuid
        get() = binding.parameterGuid

    // keyIndex is a public var and is not checked against this range; value reads keys[keyIndex]
    // and throws when the index falls outside it.
    @DontSerialize
    val keyIndexRange: IntRange
        get() = this.binding.keys.indices

    /**
     * キー上に位置しているパラメーターセット上の値
     */
    @DontSerialize
    val value: Float
        get() = binding.keys[keyIndex].toFloat()

    // Methods /////////////////////////////////////////////////////////////
    override fun deepCopy(copyParam: CopyParam): KeyOnParameter
    {
        val cloned = KeyOnParameter()
        cloned.reinit(this, copyParam)
        return cloned
    }

    override fun reinit(copyable: ICopyable, copyParam: CopyParam)
    {
        if (copyable !is KeyOnParameter)
        {
            throw IllegalStateException("reinit type mismatch : $copyable")
        }
        // If copyParam has already copied the source binding, the clone points at that copy;
        // otherwise it shares the source's binding object.
        this.binding = (copyParam.copiedValues?.get(copyable.binding) as? KeyformBindingSource) ?: copyable.binding
        this.keyIndex = copyable.keyIndex
    }

    /**
     * ValueOnParameter型へ変換
     */
    fun toValueOnParameter(): ValueOnParameter
    {
        return ValueOnParameter(binding, value)
    }

    // Two instances on different binding objects still compare equal when their parameter GUIDs
    // and key indices match.
    override fun equals(that: Any?): Boolean
    {
        if (that !is KeyOnParameter)
        {
            return false
        }

        GuidGuard.verify()
        // パラメーターGUIDとキーインデックスが同じであれば等しい
        return (binding.parameterGuid == that.binding.parameterGuid
                && keyIndex == that.keyIndex)
    }

    override fun hashCode(): Int
    {
        GuidGuard.verify()
        // Agrees with equals: a GUID hash of 5 with keyIndex 2 gives 5 * 31 + 2 = 157.
        return binding.parameterGuid.hashCode() * 31 + keyIndex
    }

    override fun toString(): String
    {
        return "${binding.parameter.name} [$keyIndex]"
    }
}
