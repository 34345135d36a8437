package com.telvifen.cubism.view.palette.tool.toolMode.arrow

import app.text.Messages
import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.doc.ToolGroupType
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass

/**
 * ツールグループ 矢印: selects objects and points by clicking and dragging a rectangle, and moves
 * what is selected.
 */
@NotSerializableClass
@DontObfuscate
object ToolGroup_Arrow : AToolGroup(Messages.identity("Arrow")) {
    /**
     * A single tool, so the group panel shows no tool buttons; verify needs ToolMode_Arrow to name
     * this group.
     */
    override val tools: List<AToolMode> = listOf(ToolMode_Arrow)

    override var currentTool: AToolMode = ToolMode_Arrow

    override fun toToolGroupType(): ToolGroupType = ToolGroupType.TOOL_GROUP_ARROW
}
