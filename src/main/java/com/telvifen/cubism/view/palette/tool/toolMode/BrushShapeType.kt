package com.telvifen.cubism.view.palette.tool.toolMode

import com.telvifen.inspector.InspectableClass

/**
 * The shape of a brush: the points it reaches around its centre.
 */
@InspectableClass
enum class BrushShapeType {
    /** Within the brush size of the centre. */
    CIRCLE,

    /** Within a square of the brush size, turned by the brush rotation. */
    SQUARE,

    /** Within a line through the centre, turned by the brush rotation. */
    LINE
}
