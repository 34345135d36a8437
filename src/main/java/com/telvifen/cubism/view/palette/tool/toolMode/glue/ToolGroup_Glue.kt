package com.telvifen.cubism.view.palette.tool.toolMode.glue

import app.text.Messages
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.doc.ToolGroupType
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.ui.CWidget

/**
 * ツールグループ 糊: paints the weights of the glue that holds the points of two art meshes
 * together ([AppSetting.glue]: size, hardness, level of the brush).
 */
@NotSerializableClass
@DontObfuscate
object ToolGroup_Glue : AToolGroup(Messages.identity("Glue")) {

    /** The glue brush. */
    object GlueTool : AToolMode(Messages.identity("Glue")) {
        /**
         * A getter, so the nested object may be initialised before the enclosing group, whose
         * tools and currentTool refer back to it.
         */
        override val toolGroup: AToolGroup
            get() = ToolGroup_Glue

        /**
         * The panel edits AppSetting.glue directly rather than a setting under AppSetting.tool.
         */
        override val toolPanel: CWidget by lazy { inspectorPanel(AppSetting.glue) }
    }

    override val tools: List<AToolMode> = listOf(GlueTool)

    override var currentTool: AToolMode = GlueTool

    override fun toToolGroupType(): ToolGroupType = ToolGroupType.TOOL_GROUP_GLUE
}
