/*
 * Tests two segments for a proper crossing with 2D cross products: cross1 and cross2 place the
 * other's endpoints against this line, and cross3 and cross4 the reverse.
 */
package com.telvifen.graphics.image.polygonMaker2

import jp.telvifen.type_editor.EditorPoint

class Segment(private val start: EditorPoint, private val end: EditorPoint) {
    // True only when each segment's endpoints lie strictly on opposite sides of the other's line.
    fun crosses(other: Segment): Boolean {
        val cross1 = (start.x - end.x) * (other.start.y - start.y) - (start.y - end.y) * (other.start.x - start.x)
        val cross2 = (start.x - end.x) * (other.end.y - start.y) - (start.y - end.y) * (other.end.x - start.x)
        // For (0,0)-(2,2) against (0,2)-(2,0), cross1 = -4 and cross2 = 4, then cross3 = 4 and
        // cross4 = -4, so they cross.
        if (cross1 * cross2 >= 0.0) return false
        val cross3 = (other.start.x - other.end.x) * (start.y - other.start.y) - (other.start.y - other.end.y) * (start.x - other.start.x)
        val cross4 = (other.start.x - other.end.x) * (end.y - other.start.y) - (other.start.y - other.end.y) * (end.x - other.start.x)
        return cross3 * cross4 < 0.0
    }
}
