/*
 * Holds a presized list of weighted keyforms plus a changed flag.
 */
package com.telvifen.cubism.doc.model.interpolator

class KeyformBatch(initalCapacity: Int = 0)
{
    val keyforms = ArrayList<WeightedKeyform>(initalCapacity)
    var changed = false
}
