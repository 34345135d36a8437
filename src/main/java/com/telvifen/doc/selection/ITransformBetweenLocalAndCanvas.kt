/*
 * Converts 2D points between an object's local space and the canvas. Callers may supply the result
 * vector, and the index is passed through to the implementation. The create methods wrap either
 * direction as a VectorTransform, and Identity copies coordinates unchanged; a shared instance of
 * it sits in the companion.
 */
package com.telvifen.doc.selection

import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.SerializableClass

@SerializableClass
interface ITransformBetweenLocalAndCanvas {
    fun transformLocalToCanvas(
        posOnLocal: GVector2,
        result: GVector2? = null,
        index: Int = -1
    ): GVector2?

    fun transformCanvasToLocal(
        posOnCanvas: GVector2,
        result: GVector2? = null,
        index: Int = -1
    ): GVector2?

    fun createLocalToCanvasTransform(): VectorTransform {
        return object : VectorTransform {

            override fun transform(
                src: GVector2,
                ret: GVector2,
                index: Int
            ): GVector2 {
                // Passes ret as the result buffer; the non-null assertion throws if the
                // implementation returns null, because transform must return a vector.
                @Suppress("NAME_SHADOWING") val ret =
                    transformLocalToCanvas(src, ret, index)!!
                return ret
            }
        }
    }

    fun createCanvasToLocalTransform(): VectorTransform {
        return object : VectorTransform {

            override fun transform(
                src: GVector2,
                ret: GVector2,
                index: Int
            ): GVector2 {
                // Mirrors the local-to-canvas wrapper in the opposite direction.
                @Suppress("NAME_SHADOWING") val ret = transformCanvasToLocal(src, ret, index)!!
                return ret
            }
        }
    }

    /**
     * Transform that leaves positions unchanged in both directions.
     */
    @SerializableClass
    class Identity : ITransformBetweenLocalAndCanvas {
        override fun transformLocalToCanvas(
            posOnLocal: GVector2,
            result: GVector2?, index: Int
        ): GVector2 {
            // Writes into the caller's vector when one is given and otherwise allocates one, so
            // passing the input itself as result works.
            @Suppress("NAME_SHADOWING") val result = result ?: GVector2()
            result.x = posOnLocal.x
            result.y = posOnLocal.y
            return result
        }

        override fun transformCanvasToLocal(
            posOnCanvas: GVector2,
            result: GVector2?, index: Int
        ): GVector2 {
            @Suppress("NAME_SHADOWING") val result = result ?: GVector2()
            result.x = posOnCanvas.x
            result.y = posOnCanvas.y
            return result
        }
    }

    companion object {
        /**
         * @return shared [Identity] instance
         */
        val identity: ITransformBetweenLocalAndCanvas = Identity()
    }
}
