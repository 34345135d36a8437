/*
 * Adapts an iterable of blend shape copy data to Grouping, so elements group by each one's form
 * group key.
 */
package com.telvifen.cubism.doc.modeling.util

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.selection.clipboard.CClipboardData_BlendShape

class AShapeCopyDataGrouping(
    private val elements: Iterable<CClipboardData_BlendShape.AShapeCopyData>
) : Grouping<CClipboardData_BlendShape.AShapeCopyData, ACForm.FormGroup.Key> {
    /**
     * Each call returns a fresh iterator over the same iterable.
     */
    override fun sourceIterator(): Iterator<CClipboardData_BlendShape.AShapeCopyData> {
        return elements.iterator()
    }

    override fun keyOf(element: CClipboardData_BlendShape.AShapeCopyData): ACForm.FormGroup.Key {
        return element.groupKey()
    }
}
