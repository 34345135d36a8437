/*
 * Defines the mesh editor tool group, which holds only the manual tool. Reading toolGroupPanel
 * builds a new vertical box around a tool-setting pane and keeps both. setupToolGroupPanel then
 * puts currentTool's panel into that pane and sets up the tool. The getter must therefore be read
 * first, or toolSetting!! throws.
 */
package com.telvifen.cubism.view.palette.tool.toolMode.meshEditor

import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.doc.ToolGroupType
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import app.text.Messages

@NotSerializableClass
@DontObfuscate
object ToolGroup_MeshEditor : AToolGroup(Messages.translate("CUB3-0014")) {

    override val tools = listOf(
            ToolMode_MeshEdit_Manual
    )

    override val toolGroupPanel: CWidget
        get() {
            // Every read replaces the previously stored panes, so setup targets the most recent
            // panel.
            toolSetting = CSimplePane().also { it.name = "ToolSetting" }

            mainPanel = CVBox().apply {
                +toolSetting!!
                // FillPolicy.ALWAYS lets the setting pane take all the vertical space in the box.
                setVgrow(toolSetting!!, FillPolicy.ALWAYS)
            }

            return mainPanel!!
        }

    private var mainPanel: CWidget? = null
    private var toolSetting: CSimplePane? = null

    override var currentTool: AToolMode = ToolMode_MeshEdit_Manual

    override fun setupToolGroupPanel(completePack: CECompletePack) {
        toolSetting!!.setCenter(currentTool.toolPanel)
        currentTool.setupTool(completePack)
        // Revalidate after swapping the centre widget so the layout picks up the new tool panel.
        toolSetting!!.revalidate()
    }

    override fun toToolGroupType(): ToolGroupType {
        return ToolGroupType.TOOL_GROUP_MESH_EDITOR
    }
}
