package com.telvifen.cubism.doc.selection.clipboard

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.type.Guid

/**
 * Orders objects as they come in the model ([orderMap]: the place of each object, by guid);
 * objects the map does not know come last.
 */
class PartExportDataComparator(private val orderMap: Map<out Guid, Int>) : Comparator<ACParameterControllableSource> {
    /**
     * Unknown guids map to Int.MAX_VALUE, so they sort last and compare equal to one another.
     */
    override fun compare(a: ACParameterControllableSource, b: ACParameterControllableSource): Int =
        (orderMap[a.guid] ?: Int.MAX_VALUE).compareTo(orderMap[b.guid] ?: Int.MAX_VALUE)
}
