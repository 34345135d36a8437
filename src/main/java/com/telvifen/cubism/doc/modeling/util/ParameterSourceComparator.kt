/*
 * Orders parameter sources by their index in the given list; a source missing from the list gets
 * index -1 and sorts before every listed one.
 */
package com.telvifen.cubism.doc.modeling.util

import com.telvifen.cubism.doc.model.param.CParameterSource

class ParameterSourceComparator<T>(private val order: List<CParameterSource>) : Comparator<CParameterSource> {
    override fun compare(p0: CParameterSource, p1: CParameterSource) = order.indexOf(p0) compareTo order.indexOf(p1)
}
