/*
 * Bundles a deformer GUID, the controllable GUIDs, a part source and an integer index into one
 * read-only value.
 */
package com.telvifen.cubism.view.dialog

import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CParameterControllableGuid

class WarpCreateSetting(
    val deformerGuid: CDeformerGuid,
    val controllableGuids: List<CParameterControllableGuid>,
    val partSource: CPartSource,
    val index: Int)
