/*
 * Sorts keyform binding sources ascending by parameterGuid.hashCode(), giving the same order as
 * KeyformBindingComparator.
 */
package com.telvifen.cubism.doc.model.interpolator.extendedInterpolation

import com.telvifen.cubism.doc.model.interpolator.KeyformBindingSource

/**
 * 
 * Keyform Bindingを ParameterGUIDでソートするためのComparatorです。
 */
internal class ParameterGuidComparator : Comparator<KeyformBindingSource> {
    
    //---------------------------------------------------------------------------------------
    override fun compare(keyBind0: KeyformBindingSource, keyBind1: KeyformBindingSource): Int {
        // Equal hashes return 0, so such bindings keep their input order under a stable sort.
        return compareValues<Int>(keyBind0.parameterGuid.hashCode(), keyBind1.parameterGuid.hashCode())
    }
}
