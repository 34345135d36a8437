/*
 * Read-only pairing of a point with its weight, as built by PointSelector.
 */
package com.telvifen.doc.selection

class WeightedPoint(val pointRef: IPointRef, val weight: Float) {
    override fun toString(): String {
        return "weight : $weight : $pointRef"
    }
}
