/*
 * Maps a tool group type to the tool group referenced for it. No constructor is called here, so
 * each type always yields whatever that name refers to.
 */
package com.telvifen.cubism.doc

import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup
import com.telvifen.cubism.view.palette.tool.toolMode.ToolGroup_Controller
import com.telvifen.cubism.view.palette.tool.toolMode.ToolGroup_RotationDeformer
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolGroup_Arrow
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolGroup_BrushSelection
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolGroup_Lasso
import com.telvifen.cubism.view.palette.tool.toolMode.artPath.ToolGroup_ArtPath
import com.telvifen.cubism.view.palette.tool.toolMode.deformBrush.ToolGroup_DeformBrush
import com.telvifen.cubism.view.palette.tool.toolMode.glue.ToolGroup_Glue
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.ToolGroup_MeshEditor
import com.telvifen.cubism.view.palette.tool.toolMode.paramCtrl.ToolGroup_ParamCtrl
import com.telvifen.doc.ToolGroupType

class ToolGroupFactory {
    /**
     * Lives in the companion object, so callers use ToolGroupFactory.createToolGroup without
     * creating a factory instance.
     */
    companion object {
        /**
         * 種類に対応するツールグループを返す
         */
        fun createToolGroup(type: ToolGroupType): AToolGroup {
            // Ten enum constants have their own branch. Any other ToolGroupType value reaches the
            // else branch and gets the arrow group, so an unmapped type becomes the arrow tool
            // instead of raising an error.
            return when (type) {
                ToolGroupType.TOOL_GROUP_ARROW -> ToolGroup_Arrow

                ToolGroupType.TOOL_GROUP_BRUSH_SELECTION -> ToolGroup_BrushSelection

                ToolGroupType.TOOL_GROUP_LASSO -> ToolGroup_Lasso

                ToolGroupType.TOOL_GROUP_CONTROLLER -> ToolGroup_Controller
                ToolGroupType.TOOL_GROUP_GLUE -> ToolGroup_Glue

                ToolGroupType.TOOL_GROUP_DEFORM_BRUSH -> ToolGroup_DeformBrush
                ToolGroupType.TOOL_GROUP_MESH_EDITOR -> ToolGroup_MeshEditor

                ToolGroupType.TOOL_GROUP_ROTATION_DEFORMER -> ToolGroup_RotationDeformer

                ToolGroupType.TOOL_GROUP_ART_PATH -> ToolGroup_ArtPath

                ToolGroupType.TOOL_GROUP_PARAM_CTRL -> ToolGroup_ParamCtrl

                else -> ToolGroup_Arrow
            }
        }
    }
}
