/*
 * Registers the lasso tool group as a singleton whose tool list and starting current tool are both
 * ToolMode_Lasso, and maps it to TOOL_GROUP_LASSO.
 */
package com.telvifen.cubism.view.palette.tool.toolMode.arrow

import app.text.Messages
import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.doc.ToolGroupType
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass

/**
 * ツールグループ 投げ縄: selects the points inside a freehand outline.
 */
@NotSerializableClass
@DontObfuscate
object ToolGroup_Lasso : AToolGroup(Messages.identity("Lasso")) {
    /**
     * A one-element list, so the group offers no other tool to switch to.
     */
    override val tools: List<AToolMode> = listOf(ToolMode_Lasso)

    override var currentTool: AToolMode = ToolMode_Lasso

    override fun toToolGroupType(): ToolGroupType = ToolGroupType.TOOL_GROUP_LASSO
}
