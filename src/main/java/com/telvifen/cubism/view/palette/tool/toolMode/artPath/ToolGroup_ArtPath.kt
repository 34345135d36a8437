package com.telvifen.cubism.view.palette.tool.toolMode.artPath

import app.text.Messages
import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.cubism.doc.model.extension.controller.CControllerExtension
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.doc.ToolGroupType
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass

/**
 * ツールグループ アートパス: draws and edits art paths (pen, delete point, corner, width and
 * opacity brushes, select and join, cut).
 */
@NotSerializableClass
@DontObfuscate
object ToolGroup_ArtPath : AToolGroup(Messages.identity("Art Path")) {
    override val tools: List<AToolMode> = listOf(
        ToolGroup_ArtPath_Pen, ToolGroup_ArtPath_DeletePoint, ToolGroup_ArtPath_ToggleCorner,
        ToolGroup_ArtPath_AdjustBrushWidth, ToolGroup_ArtPath_AdjustBrushOpacity, ArtPathTool, ArtPathCutTool
    )

    override var currentTool: AToolMode = ToolGroup_ArtPath_Pen

    override fun toToolGroupType(): ToolGroupType = ToolGroupType.TOOL_GROUP_ART_PATH

    /**
     * The draw order of a new art path placed under [parent] (a part, or an object in a part): one
     * above the topmost drawable already in that part.
     */
    fun calcDrawOrder(model: CModel, parent: ACParameterControllableSource?): Int {
        val part = parent as? CPartSource ?: parent?.parent
        val orders = model.allDrawables.filter { it.source.parent == part }.map { it.interpolatedForm.drawOrder }
        return orders.maxOrNull()?.let { it + 1 } ?: ACForm.DEFAULT_DRAW_ORDER
    }

    /**
     * Binds the controllers of the selected art meshes to the art paths of the model of the
     * current modeling view, so that the paths drive them.
     */
    fun genControllerExtensionByArtPath(pack: CECompletePack) {
        val view = pack.currentViewContext as? CEViewContext_ModelingView ?: return
        val editMode = view.doc.currentEditMode as? CModelingEditMode_Main ?: return
        val model = view.model
        val meshes = editMode.selector.getSelectedObjects().mapNotNull { model.getObject(it.guid) as? CArtMesh }
        for (mesh in meshes) {
            for (extension in mesh.source.extensions.filterIsInstance<CControllerExtension>()) {
                extension.bind(model)
            }
        }
        pack.updateInspector()
        pack.repaintCanvas()
    }
}
