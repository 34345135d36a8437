/*
 * Converts AWT rectangles to float rectangles and to integer rectangles that cover them.
 */
package com.telvifen.graphics3d.type

import com.telvifen.type.CRect
import java.awt.geom.Rectangle2D
import kotlin.math.ceil
import kotlin.math.floor

fun Rectangle2D.toRectF() = GRectF(x.toFloat(), y.toFloat(), width.toFloat(), height.toFloat())

/**
 * x = 1.2 and maxX = 3.5 give left 1 and width 4 - 1 = 3; the added 0.5 keeps toInt from
 * truncating float error.
 */
fun Rectangle2D.toIntRect() = CRect(floor(x).toInt(), floor(y).toInt(), (ceil(maxX) - floor(x) + 0.5f).toInt(), (ceil(maxY) - floor(y) + 0.5f).toInt())
