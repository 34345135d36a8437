package com.telvifen.cubism.doc.model.morphTarget.extendedInterpolation

import com.telvifen.cubism.doc.model.morphTarget.KeyFormMorphTarget

class KeyFormMorphTargetComparator<T : KeyFormMorphTarget<T>> :
    Comparator<KeyFormMorphTarget<T>> {
    override fun compare(o1: KeyFormMorphTarget<T>, o2: KeyFormMorphTarget<T>): Int {
        // Throws if either key value is null, so every compared target must have a key value set.
        return compareValues(o1.keyValue!!, o2.keyValue!!)
    }
}
