/*
 * Read-only properties holding one group row's id, display name and visibility color.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.model.group

import com.telvifen.cubism.doc.model.id.CParameterGroupId
import com.telvifen.type.CColor

class GroupRowModel(
    val groupId: CParameterGroupId,
    val name: String,
    val visibilityColor: CColor,
) {
}
