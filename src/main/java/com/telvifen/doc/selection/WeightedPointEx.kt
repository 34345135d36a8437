/*
 * Read-only pairing of an IPointRefEx with a weight value.
 */
package com.telvifen.doc.selection

class WeightedPointEx(val pointRef: IPointRefEx, val weight: Float) {
    override fun toString(): String {
        return "weight : $weight : $pointRef"
    }
}
