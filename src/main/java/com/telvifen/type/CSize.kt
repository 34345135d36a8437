/*
 * Holds a mutable integer width and height, converts to and from java.awt.Dimension, and compares
 * by both values.
 */
package com.telvifen.type

import com.telvifen.inspector.IntDef
import com.telvifen.serialize.SerializableClass
import java.awt.Dimension

/**
 * 整数の大きさ（幅・高さ）。
 */
@SerializableClass
class CSize(
    @IntDef(order = 100)
    var width: Int = 0,
    @IntDef(order = 150)
    var height: Int = 0
)
{
    constructor(d: Dimension) : this(d.width, d.height)

    constructor(s: CSize) : this(s.width, s.height)

    override fun equals(other: Any?): Boolean = other is CSize && width == other.width && height == other.height

    /**
     * (3, 4) hashes to 31 * 3 + 4 = 97.
     */
    override fun hashCode(): Int = 31 * width + height

    override fun toString(): String = "CSize($width, $height)"

    /** 幅と高さの大きい方 */
    val longer: Int
        get() = maxOf(width, height)
    /** Swing の Dimension に変換する */
    fun getDimension(): Dimension = Dimension(width, height)

    /** [s] の幅と高さを写す */
    fun set(s: CSize) {
        // Copies the two values, so later changes to s do not affect this size.
        width = s.width
        height = s.height
    }
}
