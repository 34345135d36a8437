/*
 * Registers the brush selection tool group as a singleton that holds ToolMode_BrushSelection as
 * its only tool, and maps the group to its ToolGroupType value.
 */
package com.telvifen.cubism.view.palette.tool.toolMode.arrow

import app.text.Messages
import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.doc.ToolGroupType
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass

/**
 * ツールグループ ブラシ選択: selects points by painting over them with a soft brush.
 */
@NotSerializableClass
@DontObfuscate
object ToolGroup_BrushSelection : AToolGroup(Messages.identity("Brush Selection")) {
    override val tools: List<AToolMode> = listOf(ToolMode_BrushSelection)

    /**
     * The group's only tool is also its starting current tool.
     */
    override var currentTool: AToolMode = ToolMode_BrushSelection

    override fun toToolGroupType(): ToolGroupType = ToolGroupType.TOOL_GROUP_BRUSH_SELECTION
}
