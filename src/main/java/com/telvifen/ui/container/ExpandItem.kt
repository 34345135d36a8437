package com.telvifen.ui.container

/**
 * 展開要素の位置: the child index at each level from the top of an [ExpandTree] (its root not
 * counted) down to the element.
 */
class ExpandItem(private val path: List<Int>) {

    fun indices(): List<Int> = path

    /**
     * Two items are equal when their paths match index by index. hashCode agrees, so an item can
     * serve as a map key.
     */
    override fun equals(other: Any?): Boolean = other is ExpandItem && other.path == path

    override fun hashCode(): Int = path.hashCode()

    override fun toString(): String = path.joinToString("/", "ExpandItem(", ")")
}
