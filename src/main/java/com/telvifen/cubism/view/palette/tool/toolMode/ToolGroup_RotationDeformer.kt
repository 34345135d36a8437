/*
 * Defines a tool group that holds one rotation deformer tool mode, which is also its current tool.
 * Its panel comes from TemporaryHandlerUi.buildPanel for the current view context when that
 * returns a widget; otherwise it falls back to a vertical box that is built lazily and starts
 * empty.
 */
package com.telvifen.cubism.view.palette.tool.toolMode

import app.text.Messages

import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.doc.ToolGroupType
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CVBox

import unnamed.TemporaryHandlerUi

/**
 * ツールグループ RotationDeform
 */
@NotSerializableClass
@DontObfuscate
object ToolGroup_RotationDeformer : AToolGroup(Messages.translate("CUB3-0810")) {

    abstract class RotationDeformerToolMode(name: String) : AToolMode(name) {
        override val toolGroup: AToolGroup = ToolGroup_RotationDeformer
    }

    /**
     * RotationDeform
     */
    object RotationDeformerTool : RotationDeformerToolMode(Messages.translate("CUB3-0811"))

    override val tools: List<RotationDeformerTool> = listOf(
        RotationDeformerTool
    )

    override var currentTool: AToolMode = RotationDeformerTool

    override fun toToolGroupType(): ToolGroupType = ToolGroupType.TOOL_GROUP_ROTATION_DEFORMER

    override fun setupToolGroupPanel(pack: CECompletePack) {
    }

    /**
     * This getter runs on every read, so buildPanel is called again each time. mainPanel is
     * created only once, on the first read where buildPanel returns null.
     */
    override val toolGroupPanel: CWidget
        get() = TemporaryHandlerUi.buildPanel(ctrl.completePack.currentViewContext) ?: mainPanel

    private val mainPanel: CWidget by lazy { createPanel() }

    private fun createPanel(): CWidget = CVBox().also { panel ->
    }
}
