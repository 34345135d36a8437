/*
 * Leaf of the draw order tree for a drawable or alias source. Its draw order stays Int.MAX_VALUE
 * until it is copied from the model instance.
 */
package com.telvifen.cubism.doc.model.parts

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.serialize.DontSerialize

class DrawOrderGroupItem(
    @DontSerialize
    override val itemSource: ACParameterControllableSource
) : DrawOrderItem {
    @DontSerialize
    override var drawOrder: Int = Int.MAX_VALUE

    override fun toString(): String {
        return "DrawOrderGroupItem($itemSource)"
    }

    /**
     * Two leaves are equal only when both the source and the draw order match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        other as DrawOrderGroupItem
        if (itemSource != other.itemSource) return false
        if (drawOrder != other.drawOrder) return false
        return true
    }

    override fun hashCode(): Int {
        return 31 * itemSource.hashCode() + drawOrder
    }
}
