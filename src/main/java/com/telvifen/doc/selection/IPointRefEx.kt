package com.telvifen.doc.selection

import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.SerializableClass

/**
 * Point that can also be read and moved in canvas coordinates.
 */
@SerializableClass
interface IPointRefEx : IPointRef {
    /**
     * Position of the point in canvas space.
     */
    fun getPosOnCanvas(): GVector2

    /** [getPosOnCanvas] */
    fun posOnCanvas(): GVector2 = getPosOnCanvas()

    /**
     * Moves the point to [posOnCanvas] in canvas space.
     */
    fun moveToOnCanvas(posOnCanvas: GVector2, weight: Float = 1.0f)
}

/** キャンバス上の位置（[IPointRefEx.getPosOnCanvas]） */
val IPointRefEx.posOnCanvas: GVector2
    get() = getPosOnCanvas()
