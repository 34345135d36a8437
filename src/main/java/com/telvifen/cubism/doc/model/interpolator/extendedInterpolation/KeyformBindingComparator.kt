/*
 * Orders keyform binding sources ascending by the hash code of their parameterGuid; sources whose
 * GUID hashes are equal compare as ties.
 */
package com.telvifen.cubism.doc.model.interpolator.extendedInterpolation

import com.telvifen.cubism.doc.model.interpolator.KeyformBindingSource

/**
 * Keyform Bindingを ParameterGUIDでソートするためのComparatorです。
 */
internal class KeyformBindingComparator : Comparator<KeyformBindingSource> {

    override fun compare(o1: KeyformBindingSource, o2: KeyformBindingSource): Int {
        return compareValues<Int>(o1.parameterGuid.hashCode(), o2.parameterGuid.hashCode())
    }
}
