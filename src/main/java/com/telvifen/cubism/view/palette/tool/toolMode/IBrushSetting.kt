package com.telvifen.cubism.view.palette.tool.toolMode

import com.telvifen.type.CColor

/**
 * The settings of a brush (brush selection, deform brushes, glue, the eraser of the mesh editor).
 * The values are kept within their ranges by the clamp functions, which the setters use.
 */
interface IBrushSetting {
    var brushShapeType: BrushShapeType

    /** The turn of the brush shape (degrees, -180 to 180). */
    var brushRotate: Float

    /** The size (radius) of the brush in pixels of the document. */
    var brushSize: Float

    /** How sharp the edge of the brush is (0 soft to 1 hard). */
    var brushHardness: Float

    /** How strongly the brush acts (0 to 1). */
    var brushLevel: Float

    /** The pen pressure changes the size of the brush. */
    var isChangeBrushSizeByPressure: Boolean

    /** The colour the brush is drawn with on the canvas. */
    var selectionColor: CColor

    /**
     * Keeps size in 0.1 to 10000: 0 becomes 0.1 and 20000 becomes 10000.
     */
    fun clampSize(size: Float): Float = size.coerceIn(MIN_SIZE, MAX_SIZE)

    fun clampHardness(hardness: Float): Float = hardness.coerceIn(0f, 1f)

    fun clampLevel(level: Float): Float = level.coerceIn(0f, 1f)

    /**
     * Stops at the ends instead of wrapping: 190 becomes 180, where clampRotateLoop gives -170.
     */
    fun clampRotate(rotate: Float): Float = rotate.coerceIn(-180f, 180f)

    /** Brings [rotate] into -180 to 180 by whole turns (190 becomes -170). */
    fun clampRotateLoop(rotate: Float): Float {
        // The remainder keeps the sign of rotate (-370 gives -10) and lies within -360 to 360, so
        // one correction suffices.
        var r = rotate % 360f
        if (r > 180f) r -= 360f
        if (r < -180f) r += 360f
        return r
    }

    /** Switches to the shape [step] places after the current one (negative steps go back). */
    fun changeShapeType(step: Int) {
        val shapes = BrushShapeType.values()
        // floorMod wraps both ways: from CIRCLE a step of -1 gives LINE, because (0 - 1) mod 3 =
        // 2.
        brushShapeType = shapes[Math.floorMod(brushShapeType.ordinal + step, shapes.size)]
    }

    companion object {
        /**
         * Above zero, so a brush never has size 0.
         */
        const val MIN_SIZE = 0.1f
        const val MAX_SIZE = 10000f
    }
}
