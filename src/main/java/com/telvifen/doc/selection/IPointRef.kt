package com.telvifen.doc.selection

import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.SerializableClass

@SerializableClass
interface IPointRef {
    /**
     * Position of the point.
     */
    val pos: GVector2

    /**
     * Moves the point to [posOnLocal] in local space.
     */
    fun moveToOnLocal(posOnLocal: GVector2, weight: Float = 1.0f)

    /**
     * Object the point belongs to.
     */
    val owner: Any

    companion object {
        // Placeholder point whose accessors are unsupported.
        private val DEFAULT: IPointRef = object : IPointRef {
            override val owner: Any
                get() = throw UnsupportedOperationException()

            override val pos: GVector2
                get() = throw UnsupportedOperationException()

            override fun moveToOnLocal(posOnLocal: GVector2, weight: Float) {
            }
        }
    }
}
