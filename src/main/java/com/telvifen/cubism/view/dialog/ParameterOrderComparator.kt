/*
 * Orders parameter sources by their position in the given list. A source missing from the list
 * gets indexOf -1 and so sorts before every listed one; each comparison costs two linear scans.
 */
package com.telvifen.cubism.view.dialog

import com.telvifen.cubism.doc.model.param.CParameterSource

class ParameterOrderComparator(private val order: List<CParameterSource>): Comparator<CParameterSource> {
    override fun compare(sourceA: CParameterSource, sourceB: CParameterSource): Int {
        return compareValues(
            order.indexOf(sourceA),
            order.indexOf(sourceB)
        )
    }
}
