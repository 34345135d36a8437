package com.telvifen.cubism.doc.selection

import com.telvifen.doc.selection.ISelection
import com.telvifen.type.Guid

/**
 * Selection of one object known by its guid, with the points selected on it.
 */
abstract class ACGuidSelection : ISelection {
    /**
     * Guid of the selected object.
     */
    abstract val guid: Guid
}
