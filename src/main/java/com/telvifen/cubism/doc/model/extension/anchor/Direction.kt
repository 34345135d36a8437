/*
 * Pairs each direction with a unit offset given by dx and dy.
 */
package com.telvifen.cubism.doc.model.extension.anchor

internal enum class Direction(val dx: Float, val dy: Float) {
    WEST(1f, 0f),
    EAST(-1f, 0f),
    NORTH(0f, 1f),
    SOUTH(0f, -1f),
}
