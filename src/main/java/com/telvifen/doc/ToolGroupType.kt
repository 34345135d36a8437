/*
 * Lists the tool groups an edit mode can record as its last selected group.
 */
package com.telvifen.doc

enum class ToolGroupType {
    TOOL_GROUP_ARROW,
    TOOL_GROUP_ART_PATH,
    TOOL_GROUP_BRUSH_SELECTION,
    TOOL_GROUP_CONTROLLER,
    TOOL_GROUP_DEFORM_BRUSH,
    TOOL_GROUP_GLUE,
    TOOL_GROUP_LASSO,
    TOOL_GROUP_MESH_EDITOR,
    TOOL_GROUP_ROTATION_DEFORMER,
    TOOL_GROUP_PARAM_CTRL,
}
