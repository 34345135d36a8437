package com.telvifen.cubism.view.context.actionManager

/**
 * Category of a view action. When several actions offer themselves for the same input, the
 * action manager prefers the category declared first here (a handle under the cursor beats the
 * camera, the camera beats the plain tool, and the focus click comes last).
 */
enum class ActionCategory {
    /**
     * Declaration order is the priority. Inserting or moving an entry changes which action wins
     * when several offer themselves for one input.
     */
    PARAM_CTRL_MARKER_DRAG,
    PARAM_CTRL_MARKER_SELECT,
    PARAMETER_BOOKMARK_LABEL,
    ROTATION_DEFORMER_SCALE,
    ROTATION_DEFORMER_SCALE_FROM_OTHER_TOOL,
    POINT_DRAG,
    CAMERA,
    DEFAULT,
    BRUSH_SELECTION,
    MOUSE_LEFT,
    TOOL,
    FOCUS;

    /**
     * Each function returns its constant unchanged. Renaming a constant means updating its
     * function here, since callers may use either form.
     */
    companion object {
        fun paramCtrlMarkerDrag() = PARAM_CTRL_MARKER_DRAG
        fun paramCtrlMarkerSelect() = PARAM_CTRL_MARKER_SELECT
        fun parameterBookmarkLabel() = PARAMETER_BOOKMARK_LABEL
        fun rotationDeformerScale() = ROTATION_DEFORMER_SCALE
        fun rotationDeformerScaleFromOtherTool() = ROTATION_DEFORMER_SCALE_FROM_OTHER_TOOL
        fun pointDrag() = POINT_DRAG
        fun camera() = CAMERA
        fun defaultCategory() = DEFAULT
        fun brushSelection() = BRUSH_SELECTION
        fun mouseLeft() = MOUSE_LEFT
        fun toolCategory() = TOOL
        fun focus() = FOCUS
    }
}
