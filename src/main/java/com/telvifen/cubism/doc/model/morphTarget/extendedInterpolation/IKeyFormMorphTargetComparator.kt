/*
 * Orders key-form morph targets ascending by keyValue; a null keyValue on either side throws
 * NullPointerException through !!.
 */
package com.telvifen.cubism.doc.model.morphTarget.extendedInterpolation

import com.telvifen.cubism.doc.model.morphTarget.IKeyFormMorphTarget

class IKeyFormMorphTargetComparator<T: IKeyFormMorphTarget<T>> : Comparator<IKeyFormMorphTarget<T>> {
    override fun compare(o1: IKeyFormMorphTarget<T>, o2: IKeyFormMorphTarget<T>): Int {
        return compareValues(o1.keyValue!!, o2.keyValue!!)
    }
}
