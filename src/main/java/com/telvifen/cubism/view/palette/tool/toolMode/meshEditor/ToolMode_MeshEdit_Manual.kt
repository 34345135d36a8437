/*
 * Singleton tool mode for manual mesh editing that tracks the current sub-tool and keeps its tool
 * panel in step with it. Assigning currentMeshEditSubTool immediately refreshes the panel's
 * buttons, and setupTool hands the same sub-tool to the panel. The widget shown for this mode is
 * the panel's main widget. MeshSymmetry reads currentMeshEditSubTool to decide whether mirroring
 * applies. The three command helpers forward fixed action IDs to the controller stored by
 * initialize.
 */
package com.telvifen.cubism.view.palette.tool.toolMode.meshEditor

import app.text.Messages
import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.pack.CECompletePack
import unnamed.RefreshTask
import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.ui.CWidget
import com.telvifen.ui.control.CAbstractButton

@NotSerializableClass
@DontObfuscate
object ToolMode_MeshEdit_Manual : AToolMode(Messages.translate("CUB3-0796")) {

    /**
     * メッシュ編集のサブツールの種類です.
     */
    enum class MeshEditSubTool {
        ARROW,
        POINT_ADD,
        POINT_REMOVE,
        ERASER,
        SUBDIVIDE_MESH,
        STROKE_MESH,

        /**
         * Of the constants from RECT onward, MeshSymmetry.isSymmetricSubTool accepts only LASSO.
         */
        RECT,
        LASSO,
        EDGE_CONNECT,
        EDGE_DELETE,
        EDGE_LOOP_ADD,
        EDGE_LOOP_MOVE,
        EDGE_LOOP_DELETE
    }

    override val toolGroup: AToolGroup = ToolGroup_MeshEditor

    override fun initialize(ctrl: CEAppCtrl) {
        this.ctrl = ctrl
    }

    /**
     * 現在のサブツールでツールパネルを設定する.
     *
     * @param pack 完全パック
     */
    override fun setupTool(pack: CECompletePack) {
        toolPanel_2.setupTool(pack, currentMeshEditSubTool)
    }

    fun setMeshEditModeButton(isMeshEditMode: Boolean) {

    }

    /**
     *
     * 指定のボタンのステータスをONにする（既にONの場合は何もしない）
     *
     */
    fun setTrue(btn: CAbstractButton) {
        if (!btn.isSelected) {
            btn.isSelected = true
        }
    }

    val toolPanel_2: ToolPanel_MeshEdit = ToolPanel_MeshEdit(this)

    /**
     * The initial POINT_ADD is stored without running the setter, so setupButton is first called
     * on the first assignment.
     */
    var currentMeshEditSubTool = MeshEditSubTool.POINT_ADD
        set(value) {
            field = value

            // The panel is refreshed on every assignment, including when the same sub-tool is
            // assigned again.
            toolPanel_2.setupButton(field)
        }

    /**
     * 現在のツールパネル.
     */
    override val toolPanel: CWidget
        get() = toolPanel_2.mainWidget

    val SHORTCUT_TO_ACTION = RefreshTask

    fun autoConnect() {
        ctrl.actionPerformed(ActionIds.CommandIds.modeling_mesh_connect())
    }

    fun meshDivide4() {
        ctrl.actionPerformed(ActionIds.CommandIds.modeling_divide_mesh_4())
    }

    fun autoMesh() {
        ctrl.actionPerformed(ActionIds.CommandIds.modeling_auto_mesh())
    }
}
