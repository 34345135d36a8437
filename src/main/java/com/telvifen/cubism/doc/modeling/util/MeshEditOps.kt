/*
 * Runs two edits on the one selected mesh in the mesh editor: reflecting its points and merging
 * selected points. Each edit first requires exactly one selected edit entry; otherwise it shows an
 * information message and returns. Changes go into the undo group returned by beginEdit, and the
 * block passed to endEdit marks the selection bounds dirty and repaints the canvas. Exceptions are
 * caught and their stack traces printed.
 */
package com.telvifen.cubism.doc.modeling.util

import com.telvifen.cubism.appCtrlImpl.ModelingActions
import com.telvifen.cubism.doc.modeling.CModelingEditMode_MeshEditor
import com.telvifen.cubism.view.context.actionManager.SelectionGroupAction
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.MeshSymmetry
import com.telvifen.graphics3d.editableMesh.GEditableMesh2
import com.telvifen.graphics3d.editableMesh.MeshPointRef2
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.undo.GroupUndo
import com.telvifen.undo.SimpleUndo
import com.telvifen.util.UUOption
import com.telvifen.util.log.AppLogger
import app.text.Messages
import unnamed.RefreshTask

object MeshEditOps {
    // 選択中のメッシュの点を反転する（水平はキャンバス中央、垂直はメッシュ中心が軸）
    fun reflectMesh(editMeshEdit: CModelingEditMode_MeshEditor, axisMode: ModelingActions.AxisMode) {
        AppLogger.info("--- paste start ---")
        try {
            val entries =
                editMeshEdit.editDataList?.filter { it.isSelected } ?: emptyList()
            if (entries.size != 1) {
                UUOption.instance.showInformationOnFrame(Messages.instance.translate("CUB3-1017"))
                return
            }
            val selectedEntry = entries.first()
            val mesh: GEditableMesh2 = selectedEntry.mesh()
            val bounds = mesh.bounds

            val repathAction = editMeshEdit.completePack
            // If no group action is found the method returns before beginEdit.
            val reflectAction = RefreshTask.instance.groupActionFor(repathAction) ?: return
            // The edit is opened only after the selection and group-action checks pass, so an
            // early return leaves no edit open.
            val undo: GroupUndo = editMeshEdit.beginEdit("Mesh Reflect")
            undo.plusAssign(SimpleUndo("Reflect", mesh))
            val ce = SelectionGroupAction.CheckableEntry(reflectAction, selectedEntry)
            // Only the y of this local-space centre is used, as the horizontal line for vertical
            // reflection.
            val boundCenter = ce.toLocal(bounds.center)

            // BOTH sets both flags and reflects a point through (cx, cy); AXIS_FOR_MESH_EDIT sets
            // neither flag and takes the mirror branch below.
            val x = axisMode == ModelingActions.AxisMode.HORIZONTAL || axisMode == ModelingActions.AxisMode.BOTH
            val y = axisMode == ModelingActions.AxisMode.VERTICAL || axisMode == ModelingActions.AxisMode.BOTH
            val w = editMeshEdit.doc.modelSource.canvas.pixelWidth
            // On a 1000-pixel-wide canvas, cx is 500, so a local x of 200 becomes 800.
            val cx = (0.5f * w )
            val cy = (boundCenter.y)

            val selPointRef = mesh.selection.pointSelector.selectedPoints
            // With no selected points, every mesh point is reflected; otherwise only the selected
            // points are.
            val points = if (selPointRef.isEmpty()) mesh.allPointRef else mesh.allPointRef.filter { it in selPointRef }
            for (pointRef in points) {
                // Points are transformed in local space and converted back to global before they
                // are moved.
                var p = ce.toLocal(pointRef.pos)
                if (axisMode == ModelingActions.AxisMode.AXIS_FOR_MESH_EDIT) {
                    p = MeshSymmetry.instance.mirrorPoint(p)
                } else {
                    p = reflectVector(x, cx, y, cy, p)
                }
                pointRef.moveToOnLocal(ce.toGlobal(p), 1.0f)
            }
            AppLogger.info("--- reflect end ---")
            editMeshEdit.endEdit {
                editMeshEdit.selector.boundingBox.setDirty()
                editMeshEdit.completePack.repaintCanvas()
            }
        } catch (th: Exception) {
            th.printStackTrace()
        }
    }

    /**
     * Each flagged coordinate is reflected about its centre: with cy 100 and only y set, p (30,
     * 40) gives (30, 160).
     */
    private fun reflectVector(x: Boolean, cx: Float, y: Boolean, cy: Float, p: GVector2): GVector2 {
        // p_x' = 2cx-p_x
        // p_y' = 2cy-p_y
        val x = if (x) 2 * cx - p.x else p.x
        val y = if (y) 2 * cy - p.y else p.y
        return GVector2(x, y)
    }

    // 選択中のメッシュの選択点を結合する
    fun mergeMesh(mEd: CModelingEditMode_MeshEditor) {
        try {
            val entries =
                mEd.editDataList?.filter { it.isSelected } ?: emptyList()

            var mesh: GEditableMesh2
            if (entries.size == 1) {
                mesh = entries.first().mesh()
            } else {
                UUOption.instance.showInformationOnFrame(Messages.instance.translate("CUB3-1017"))
                return
            }

            val undo: GroupUndo = mEd.beginEdit("Mesh Merge")
            // Selected items that are not mesh point references are dropped.
            val selectPoints: List<MeshPointRef2> = mEd.selector.selectedPoints.filterIsInstance<MeshPointRef2>()

            // 点の結合
            if (selectPoints.isNotEmpty()) {
                val undoable = mesh.handler.mergePoints(selectPoints.map { pRef -> pRef.pointRef() }.toMutableList())
                undo += undoable
            }

            mEd.endEdit {
                mEd.selector.clearSubSelection()
                mEd.selector.boundingBox.setDirty()
                mEd.completePack.repaintCanvas()
            }
        } catch (th: Exception) {
            th.printStackTrace()
        }
    }
}
