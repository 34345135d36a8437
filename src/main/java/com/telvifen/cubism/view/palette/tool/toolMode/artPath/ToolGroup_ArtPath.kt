package com.telvifen.cubism.view.palette.tool.toolMode.artPath

import app.text.Messages
import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.drawable.artMesh.ArtMeshHandler
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPath
import com.telvifen.cubism.doc.model.extension.controller.CControllerCurve
import com.telvifen.cubism.doc.model.extension.controller.CControllerExtension
import com.telvifen.cubism.doc.model.extension.controller.CControllerPoint
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.doc.ToolGroupType
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.undo.LambdaUndo

/**
 * ツールグループ アートパス: draws and edits art paths (pen, delete point, corner, width and
 * opacity brushes, select and join, cut).
 */
@NotSerializableClass
@DontObfuscate
object ToolGroup_ArtPath : AToolGroup(Messages.identity("Art Path")) {
    /**
     * This order is the order of the tool buttons. verify needs every tool here to name this group
     * as its toolGroup.
     */
    override val tools: List<AToolMode> = listOf(
        ToolGroup_ArtPath_Pen, ToolGroup_ArtPath_DeletePoint, ToolGroup_ArtPath_ToggleCorner,
        ToolGroup_ArtPath_AdjustBrushWidth, ToolGroup_ArtPath_AdjustBrushOpacity, ArtPathTool, ArtPathCutTool
    )

    /**
     * The pen is current until another tool is chosen.
     */
    override var currentTool: AToolMode = ToolGroup_ArtPath_Pen

    override fun toToolGroupType(): ToolGroupType = ToolGroupType.TOOL_GROUP_ART_PATH

    /**
     * The draw order of a new art path placed under [parent] (a part, or an object in a part): one
     * above the topmost drawable already in that part.
     */
    fun calcDrawOrder(model: CModel, parent: ACParameterControllableSource?): Int {
        // A part is used as it is, another object gives its parent, and null gives null, meaning
        // drawables without a parent.
        val part = parent as? CPartSource ?: parent?.parent
        val orders = model.allDrawables.filter { it.source.parent == part }.map { it.interpolatedForm.drawOrder }
        // Orders 300 and 500 give 501; with no drawable in the part, the default draw order is
        // used.
        return orders.maxOrNull()?.let { it + 1 } ?: ACForm.DEFAULT_DRAW_ORDER
    }

    /**
     * Makes controllers from art paths: each selected art mesh gets a controller (the curves of
     * the one it has are made anew) with one curve through the control points of each selected art
     * path (of each art path lying on the mesh when none is selected), and its vertices are bound
     * to the nearest curve, so that moving the curve's points moves the mesh. One undo step.
     */
    fun genControllerExtensionByArtPath(pack: CECompletePack) {
        // Outside a modeling view in the main edit mode, nothing happens.
        val view = pack.currentViewContext as? CEViewContext_ModelingView ?: return
        val editMode = view.doc.currentEditMode as? CModelingEditMode_Main ?: return
        val model = view.model
        // Selected objects the model no longer has are dropped.
        val selected = editMode.selector.getSelectedObjects().mapNotNull { model.getObject(it.guid) }
        val meshes = selected.filterIsInstance<CArtMesh>()
        // Selected paths serve every mesh. With none selected, each mesh takes the paths with a
        // point hitting it. Paths with fewer than two points make no curve and are dropped, and so
        // are meshes left without paths.
        val pathsOfMesh = meshes.associateWith { mesh ->
            selected.filterIsInstance<CArtPath>().ifEmpty {
                model.allDrawables.filterIsInstance<CArtPath>()
                    .filter { path -> path.calculatedForm.positions.any { ArtMeshHandler.hitTest(mesh, it.curvePointPosition.point) != null } }
            }.filter { it.calculatedForm.positions.size >= 2 }
        }.filterValues { it.isNotEmpty() }
        // Nothing to make, so no undo step is begun.
        if (pathsOfMesh.isEmpty()) return
        val undo = editMode.beginEdit("Controller by Art Path")
        for ((mesh, paths) in pathsOfMesh) {
            val source = mesh.source
            // The existing controller's undo is recorded before its curves are cleared, so undo
            // brings them back. A new extension is added at once by forceRedo.
            val extension = source.findExtension<CControllerExtension>()?.also { undo += it.handler.createUndo(); it.controlCurves.clear() }
                ?: CControllerExtension(source).also { added ->
                    undo += LambdaUndo("Add Extension", source, { it.removeExtension(added) }, { it.addExtension(added) }).also { it.forceRedo() }
                }
            for (path in paths) {
                extension.controlCurves += CControllerCurve().also { curve ->
                    path.calculatedForm.positions.mapTo(curve.points) { CControllerPoint(it.curvePointPosition.point.x, it.curvePointPosition.point.y) }
                }
            }
            // Binds only after all curves of this mesh are in place.
            extension.bind(model)
        }
        // Closes the undo step, then refreshes the inspector and canvas.
        editMode.endEditDefault {
            pack.updateInspector()
            pack.repaintCanvas()
        }
    }
}
