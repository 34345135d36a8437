package com.telvifen.cubism.view.palette.tool.toolMode.paramCtrl

import app.text.Messages
import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.doc.ToolGroupType
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass

/**
 * ツールグループ パラメータコントローラ: edits the markers of the parameter controllers of a
 * scene (select, add, remove, connect with lines) and their points.
 */
@NotSerializableClass
@DontObfuscate
object ToolGroup_ParamCtrl : AToolGroup(Messages.identity("Parameter Controller")) {
    /**
     * ParamCtrlPointToolMode is named differently but belongs here too; its toolGroup returns this
     * group.
     */
    override val tools: List<AToolMode> = listOf(
        ToolMode_ParamCtrl_Select, ToolMode_ParamCtrl_Add, ToolMode_ParamCtrl_Sub, ToolMode_ParamCtrl_Line, ParamCtrlPointToolMode
    )

    /**
     * Select is current until another tool is chosen.
     */
    override var currentTool: AToolMode = ToolMode_ParamCtrl_Select

    override fun toToolGroupType(): ToolGroupType = ToolGroupType.TOOL_GROUP_PARAM_CTRL
}
