package com.telvifen.cubism.view.palette.tool.toolMode.deformBrush

import app.text.Messages
import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.doc.ToolGroupType
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass

/**
 * ツールグループ 変形ブラシ: brushes that move the points of the selected objects (deform,
 * expand) or reshape the grid of a warp deformer.
 */
@NotSerializableClass
@DontObfuscate
object ToolGroup_DeformBrush : AToolGroup(Messages.identity("Deform Brush")) {
    /**
     * Every tool here returns this group from a toolGroup getter, so listing them causes no
     * initialisation cycle.
     */
    override val tools: List<AToolMode> = listOf(ToolMode_DeformBrush, DeformBrushTool, ToolMode_ReshapeWarpDeformerBrush)

    /**
     * Starts on ToolMode_DeformBrush, which is one of tools.
     */
    override var currentTool: AToolMode = ToolMode_DeformBrush

    override fun toToolGroupType(): ToolGroupType = ToolGroupType.TOOL_GROUP_DEFORM_BRUSH
}
