/*
 * Tree node for a part that has its own draw order group. It holds the child items in order, plus
 * the draw order copied from the part instance, which is Int.MAX_VALUE until set.
 */
package com.telvifen.cubism.doc.model.parts

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.serialize.DontSerialize

class DrawOrderGroup(
    @DontSerialize
    val partSource: CPartSource,
) : DrawOrderItem {

    @DontSerialize
    override var drawOrder: Int = Int.MAX_VALUE

    @DontSerialize
    val items: ArrayList<DrawOrderItem> = arrayListOf()

    override val itemSource: ACParameterControllableSource
        get() = partSource

    override fun toString(): String {
        return "DrawOrderGroup($partSource)"
    }

    /**
     * Equality and the hash both include drawOrder and the child list, so they change as the tree
     * is filled or sorted.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        other as DrawOrderGroup
        if (partSource != other.partSource) return false
        if (drawOrder != other.drawOrder) return false
        if (items != other.items) return false
        return true
    }

    override fun hashCode(): Int {
        return 31 * (31 * partSource.hashCode() + drawOrder) + items.hashCode()
    }
}
