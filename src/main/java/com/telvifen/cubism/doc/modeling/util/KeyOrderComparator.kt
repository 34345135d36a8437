/*
 * Sorts items by their position in the map's key iteration order, and places anything that is not
 * a key after every key.
 */
package com.telvifen.cubism.doc.modeling.util

import com.telvifen.cubism.doc.model.ACParameterControllable

//-----------------------------------------------------------------------------------------------
// keysに並び変え
//-----------------------------------------------------------------------------------------------
class KeyOrderComparator<T>(private val map: Map<*, *>) : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        // A key missing from the map becomes Int.MAX_VALUE, so unknown items tie with each other.
        // A non-null argument of another type makes the cast throw.
        val o1Value = map.keys.indexOf(o1 as ACParameterControllable?).let { if (it == -1) Int.MAX_VALUE else it }
        val o2Value = map.keys.indexOf(o2 as ACParameterControllable?).let { if (it == -1) Int.MAX_VALUE else it }
        return compareValues(o1Value, o2Value)

    }
}
