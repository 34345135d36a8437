/*
 * Addresses a key of a keyform binding by a running virtualKeyIndex; for a repeating binding, that
 * index keeps counting into further copies of the range. moveTo, used by every constructor and by
 * getNeighbor, decodes the index into the real key, a repeat count and keyValue. The companion's
 * find, reached from ValueOnParameter.findKey, builds such keys around a value's repeat count and
 * picks an equal, lower-or-equal or nearest one.
 */
package com.telvifen.cubism.doc.model.interpolator

import com.telvifen.serialize.NotSerializableClass
import kotlin.math.abs
import kotlin.math.floor

/**
 * キーバインドカーブ上にあるキーを、繰り返しがあっても普遍的に表すクラス
 *
 * 繰り返しキーバインドで、binding.keysを超える範囲に対してkeys相当の値を流用する。
 * ValueOnParameter.findKeyでキーバインド上に値の近いキーを検索するケースを想定
 */
@NotSerializableClass
class VirtualKeyOnParameter
{
    // Properties //////////////////////////////////////////////////////////
    private var binding: KeyformBindingSource = KeyformBindingSource()

    var keyOnParameter: KeyOnParameter = KeyOnParameter()
        private set

    /// リピート回数
    private var repeatCount = 0

    // keyValue is the key shifted into its repeat: key 10 with repeatCount -1 and rangeLength 60
    // gives -50, while value stays 10.
    var keyValue: Float = 0.0f
        private set

    var virtualKeyIndex: Int = 0
        private set

    val value: Float
        get() = keyOnParameter.value

    // Constructors /////////////////////////////////////////////////////////
    // バインドされた N 番目のキーを指す。

    @Deprecated("for Serialize")
    constructor()

    /**
     * @param keyformBinding キーバインディング情報
     * @param virtualKeyIndex 繰り返しキーフォームバインドの場合、繰り返しを含めた通し番号
     */
    constructor(keyformBinding: KeyformBindingSource, virtualKeyIndex: Int)
    {
        this.binding = keyformBinding
        moveTo(virtualKeyIndex)
    }

    private constructor(
            keyformBinding: KeyformBindingSource,
            keyIndex: Int,
            repeatCount: Int)
    {
        // Folds a repeat count into one running index: keyIndex 1, repeatCount -1 and four
        // in-range keys give 1 - 4 = -3.
        val virtualKeyIndex = keyIndex + repeatCount * keyformBinding.keyIndicesInRange.size
        this.binding = keyformBinding
        moveTo(virtualKeyIndex)
    }

    // Methods ////////////////////////////////////////////////////////////////
    fun getNeighbor(offset: Int): VirtualKeyOnParameter?
    {
        val virtualKeyIndex = this.virtualKeyIndex + offset
        if (!binding.isRepeat && !(virtualKeyIndex >= 0 && virtualKeyIndex < binding.keys.size))
        {
            return null
        }
        return VirtualKeyOnParameter(binding, virtualKeyIndex)
    }

    private fun moveTo(virtualKeyIndex: Int)
    {
        if (binding.isRepeat)
        {
            val keyIndices = binding.keyIndicesInRange
            val keyIndex =
                    (virtualKeyIndex % keyIndices.size).let {
                        // Kotlin's % keeps the dividend's sign, so a negative remainder is shifted
                        // up: with four keys, -1 % 4 = -1 becomes 3, and floor(-0.25) gives
                        // repeatCount -1.
                        if (it < 0) it + keyIndices.size else it
                    }.let { keyIndices[it].toInt() }
            val repeatCount = floor(virtualKeyIndex.toFloat() / keyIndices.size).toInt()
            this.virtualKeyIndex = virtualKeyIndex
            this.repeatCount = repeatCount
            keyValue =
                    binding.keys[keyIndex].toFloat() +
                    repeatCount * binding.rangeLength
            keyOnParameter = KeyOnParameter(binding, keyIndex)
        }
        else
        {
            val first = binding.keys.indices.first
            val last = binding.keys.indices.last
            // Clamps instead of failing: index 7 on five keys becomes 4, and virtualKeyIndex
            // stores 4. This branch needs at least one key, since keys is read at the clamped
            // index.
            val keyIndex = if (virtualKeyIndex < first) first else if (virtualKeyIndex > last) last else virtualKeyIndex
            this.virtualKeyIndex = keyIndex
            repeatCount = 0
            keyValue = binding.keys[keyIndex].toFloat()
            keyOnParameter = KeyOnParameter(binding, keyIndex)
        }
    }

    companion object
    {
        fun find(valueOnParameter: ValueOnParameter, type: ParameterKeySearchType): VirtualKeyOnParameter?
        {
            return when (type)
            {
                ParameterKeySearchType.EQUAL -> findEqual(valueOnParameter)
                ParameterKeySearchType.LESS_OR_EQUAL -> findLessOrEqual(valueOnParameter)
                ParameterKeySearchType.NEAREST -> findNearest(valueOnParameter)
                else -> throw IllegalArgumentException("searchType")
            }
        }

        private fun findEqual(valueOnParameter: ValueOnParameter): VirtualKeyOnParameter?
        {
            val nearest = findNearest(valueOnParameter) ?: return null
            val diff = nearest.keyValue - valueOnParameter.value
            // The nearest key counts as equal only within snapEpsilon: with epsilon 0.01, keyValue
            // 5.0 matches value 5.005 but not 5.02.
            return if (abs(diff) < valueOnParameter.binding.snapEpsilon) nearest else null
        }

        private fun findLessOrEqual(valueOnParameter: ValueOnParameter): VirtualKeyOnParameter?
        {
            // 末尾のキーから逆順にたどり、値以下となる最初のキーを探す
            val keyIndices = valueOnParameter.binding.keyIndicesInRange
            if (keyIndices.isEmpty()) return null
            val virtualKeyIndex = valueOnParameter.wrappedValue.second
            val lastKey =
                    VirtualKeyOnParameter(valueOnParameter.binding, keyIndices.last().toInt(), virtualKeyIndex)
            // Starts one key past the last in-range key unless that neighbor is absent or shares
            // its keyValue. A value just under the next repeat's first key, within snapEpsilon,
            // can then still match that key.
            val start = lastKey.getNeighbor(1).let { if (it != null && it.keyValue != lastKey.keyValue) it else lastKey }
            // Returns the first key whose keyValue is below value plus snapEpsilon. Only a
            // non-repeating binding can run out of neighbors and yield null.
            return generateSequence(start) { it.getNeighbor(-1) }
                    .firstOrNull { it.keyValue < valueOnParameter.value + valueOnParameter.binding.snapEpsilon }
                    .also { if (it == null) assert(!valueOnParameter.binding.isRepeat) }
        }

        private fun findNearest(valueOnParameter: ValueOnParameter): VirtualKeyOnParameter?
        {
            check(valueOnParameter.binding.keys.size != 0) { "illegal state : keys.size is 0" }
            val virtualKeyIndex = valueOnParameter.wrappedValue.second
            val keyIndices = valueOnParameter.binding.keyIndicesInRange
            val vkcs =
                    keyIndices.map { VirtualKeyOnParameter(valueOnParameter.binding, it.toInt(), virtualKeyIndex) }
                            .toMutableList()
            // Adds the keys just outside this repeat, skipping any whose keyValue is already
            // listed, so a value near a range edge is compared with keys across it.
            val bl = vkcs.firstOrNull()?.getNeighbor(-1)
            val br = vkcs.lastOrNull()?.getNeighbor(1)
            listOfNotNull(bl, br).forEach { neighbor -> if (vkcs.none { it.keyValue == neighbor.keyValue }) vkcs.add(neighbor) }
            if (vkcs.size > 1)
            {
                val comparator =
                        if (virtualKeyIndex >= 0) VirtualKeyAscComparator()
                        else VirtualKeyDescComparator()
                // minByOrNull keeps the first minimum, so this order breaks ties: a value midway
                // between two keys takes the lower virtualKeyIndex when the repeat count is 0 or
                // more, and the higher one otherwise.
                vkcs.sortWith(comparator)
            }
            return vkcs.minByOrNull { abs(it.keyValue - valueOnParameter.value) }
        }
    }
}
