package com.telvifen.cubism.view.palette.tool.toolMode

import app.text.Messages
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.doc.ToolGroupType
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.ui.CWidget

/**
 * ツールグループ コントローラ: edits the controllers of the art meshes (their control points and
 * curves) on the canvas.
 */
@NotSerializableClass
@DontObfuscate
object ToolGroup_Controller : AToolGroup(Messages.identity("Controller")) {

    /** The tool of the group; its panel shows the controller display settings. */
    object ControllerTool : AToolMode(Messages.identity("Controller")) {
        /**
         * A getter, so neither object is read while the two are still being initialised.
         */
        override val toolGroup: AToolGroup
            get() = ToolGroup_Controller

        /**
         * Built once, on first display, over the controller settings object of AppSetting.
         */
        override val toolPanel: CWidget by lazy { inspectorPanel(AppSetting.tool.controllerSetting) }
    }

    /**
     * One tool, so the group panel has no tool buttons.
     */
    override val tools: List<AToolMode> = listOf(ControllerTool)

    override var currentTool: AToolMode = ControllerTool

    override fun toToolGroupType(): ToolGroupType = ToolGroupType.TOOL_GROUP_CONTROLLER
}
