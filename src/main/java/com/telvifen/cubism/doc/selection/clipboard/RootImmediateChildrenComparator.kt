package com.telvifen.cubism.doc.selection.clipboard

import com.telvifen.cubism.doc.model.param.CParameterSource

/**
 * Orders parameters as they come in [order] (the parameters of the model in the order of its
 * parameter groups); parameters not in it come last.
 */
class RootImmediateChildrenComparator(order: List<CParameterSource>) : Comparator<CParameterSource> {
    /**
     * putIfAbsent keeps the first position of a parameter that appears twice in the order list.
     */
    private val index = HashMap<CParameterSource, Int>().apply { order.forEachIndexed { i, p -> putIfAbsent(p, i) } }

    /**
     * Parameters missing from the order compare equal to each other, so a stable sort keeps their
     * input order after the known ones.
     */
    override fun compare(a: CParameterSource, b: CParameterSource): Int =
        (index[a] ?: Int.MAX_VALUE).compareTo(index[b] ?: Int.MAX_VALUE)
}
