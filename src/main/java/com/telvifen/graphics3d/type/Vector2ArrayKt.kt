/*
 * Reads and writes 2D vectors in flat float arrays where each vertex takes stride floats and only
 * the first two are x and y. Also converts editor and AWT points to GVector2.
 */
package com.telvifen.graphics3d.type

import com.telvifen.type.CArrayList
import jp.telvifen.type_editor.EditorPoint
import java.awt.geom.Point2D

fun FloatArray.writeVector2(index: Int, v: GVector2, stride: Int) {
    this[index * stride] = v.x
    this[index * stride + 1] = v.y
}

/**
 * Fills out and returns it, so callers can reuse one instance; the default allocates a new one.
 */
fun FloatArray.readVector2(index: Int, stride: Int = 2, out: GVector2 = GVector2()): GVector2 = out.apply {
    x = this@readVector2[index * stride]
    y = this@readVector2[index * stride + 1]
}

/**
 * Yields size/stride vectors, rounded down, so a partial group at the end is dropped.
 */
fun FloatArray.toVector2List(stride: Int): List<GVector2> = CArrayList<GVector2>(size / stride).apply {
    (0..(this@toVector2List.size / stride - 1)).forEach { i ->
        add(GVector2(this@toVector2List[i * stride], this@toVector2List[i * stride + 1]))
    }
}

val EditorPoint.vector2: GVector2 get() = GVector2(x.toFloat(), y.toFloat())

val Point2D.vector2: GVector2 get() = GVector2(x.toFloat(), y.toFloat())
