/*
 * Orders draw targets by comparing integers: each side's relative draw order is read from
 * whichever it is, an ACDrawable or a CPart.
 */
package com.telvifen.cubism.view.context.drawImpl

import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.drawable.ACDrawable
import com.telvifen.cubism.doc.model.parts.CPart

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Comparator that sorts objects by their relative draw order.
 * Objects that are neither drawables nor parts sort last.
 */
class DrawOrderComparator<T> : Comparator<T> {

    override fun compare(
        controllable1: T,
        controllable2: T
    ): Int {
        // Both arguments must be ACParameterControllable or null. A null side fails both type
        // checks and takes the Int.MAX_VALUE branch.
        val first = controllable1 as ACParameterControllable?
        val second = controllable2 as ACParameterControllable?
        return compareValues(
            if (first is ACDrawable) {
                (first as ACDrawable).relativeDrawOrder
            } else if (first is CPart) {
                (first as CPart).relativeDrawOrder
            } else {
                // compareValues avoids the overflow that subtraction would risk. Two objects with
                // no draw order tie at Int.MAX_VALUE, and draw orders 3 and 7 give a negative
                // result.
                Int.MAX_VALUE
            },
            if (second is ACDrawable) {
                (second as ACDrawable).relativeDrawOrder
            } else if (second is CPart) {
                (second as CPart).relativeDrawOrder
            } else {
                Int.MAX_VALUE
            }
        )
    }
}
