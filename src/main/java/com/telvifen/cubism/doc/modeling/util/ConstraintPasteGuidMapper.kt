/*
 * Maps a constraint paste list entry to its GUID; an entry whose guid() is null throws
 * NullPointerException.
 */
package com.telvifen.cubism.doc.modeling.util

import com.telvifen.type.CParameterControllableGuid

internal object ConstraintPasteGuidMapper : (ConstraintPasteDialog.ListEntry) -> CParameterControllableGuid {
    override fun invoke(data: ConstraintPasteDialog.ListEntry) = data.guid()!!
}
