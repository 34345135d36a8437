/*
 * Sorts KeyFormMorphTarget instances ascending by keyValue, and a null keyValue throws
 * NullPointerException.
 */
package com.telvifen.cubism.doc.model.morphTarget.extendedInterpolation

import com.telvifen.cubism.doc.model.morphTarget.KeyFormMorphTarget

class KeyFormMorphTargetComparator : Comparator<KeyFormMorphTarget> {
    override fun compare(o1: KeyFormMorphTarget, o2: KeyFormMorphTarget): Int {
        return compareValues(o1.keyValue!!, o2.keyValue!!)
    }
}
