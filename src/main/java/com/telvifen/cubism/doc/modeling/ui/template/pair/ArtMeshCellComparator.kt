/*
 * Orders art mesh cell data by partOrder alone through compareValues, so cells with equal
 * partOrder compare as equal.
 */
package com.telvifen.cubism.doc.modeling.ui.template.pair

import kotlin.comparisons.compareValues

internal class ArtMeshCellComparator<T> : Comparator<TemplateMappingTableDialog.ArtMeshCellData> {
    override fun compare(
        a: TemplateMappingTableDialog.ArtMeshCellData,
        b: TemplateMappingTableDialog.ArtMeshCellData
    ): Int {
        return compareValues(a.partOrder, b.partOrder)
    }
}
