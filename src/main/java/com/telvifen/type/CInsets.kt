/*
 * Holds four mutable int margins. CInsets(3) sets all sides to 3, and CInsets(2, 5) gives top 2,
 * left 5, bottom 2, right 5, so leftRight is 10, because Kotlin prefers these exact-arity
 * constructors over the defaulted primary one.
 */
package com.telvifen.type

import com.telvifen.inspector.IntDef
import com.telvifen.serialize.SerializableClass
import java.awt.Insets

/**
 * 上・左・下・右の余白（java.awt.Insets と同じ順）。
 */
@SerializableClass
class CInsets(
    @IntDef(order = 100)
    var top: Int = 0,
    @IntDef(order = 150)
    var left: Int = 0,
    @IntDef(order = 200)
    var bottom: Int = 0,
    @IntDef(order = 250)
    var right: Int = 0
)
{
    /** 四辺とも同じ値 */
    constructor(all: Int) : this(all, all, all, all)

    /** 上下を vertical、左右を horizontal にする */
    constructor(vertical: Int, horizontal: Int) : this(vertical, horizontal, vertical, horizontal)

    /**
     * Copies the AWT values once, so later changes to either object do not reach the other.
     */
    constructor(insets: Insets) : this(insets.top, insets.left, insets.bottom, insets.right)

    /** java.awt.Insets（新しいインスタンス） */
    val jInsets: Insets
        get() = Insets(top, left, bottom, right)

    override fun equals(other: Any?): Boolean =
        other is CInsets && top == other.top && left == other.left && bottom == other.bottom && right == other.right

    override fun hashCode(): Int = ((31 * top + left) * 31 + bottom) * 31 + right

    /**
     * Prints the fields in the AWT order: top, left, bottom, right.
     */
    override fun toString(): String = "CInsets($top, $left, $bottom, $right)"

    /** 左右の幅の和 */
    val leftRight: Int
        get() = left + right

    /** 上下の幅の和 */
    val topBottom: Int
        get() = top + bottom
}
