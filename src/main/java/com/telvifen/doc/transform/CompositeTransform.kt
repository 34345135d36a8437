/*
 * Chains several local/canvas transforms into one, applying them in insertion order toward the
 * canvas and in reverse order back to local space.
 */
package com.telvifen.doc.transform

import com.telvifen.core.ICopyable
import com.telvifen.doc.selection.ITransformBetweenLocalAndCanvas
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CArrayList

class CompositeTransform : ITransformBetweenLocalAndCanvas {
    private val transforms: CArrayList<ITransformBetweenLocalAndCanvas> =
        CArrayList<ITransformBetweenLocalAndCanvas>()

    fun addTransform(canvas: ITransformBetweenLocalAndCanvas) {
        transforms.add(canvas)
    }

    override fun transformLocalToCanvas(
        posOnLocal: GVector2,
        result: GVector2?, index: Int
    ): GVector2? {
        // Without a result vector, the input is copied via reflectCopy so the input itself is not
        // written; the cast requires the GVector2 to be ICopyable.
        @Suppress("NAME_SHADOWING") val result: GVector2 =
            result ?: (posOnLocal as ICopyable).reflectCopy() as GVector2
        // start the chain from the input position
        result.x = posOnLocal.x
        result.y = posOnLocal.y

        // Each step rewrites result in place, so every transform reads the previous output; with
        // no transforms, the input's coordinates come back unchanged.
        for (t in transforms) {
            t.transformLocalToCanvas(result, result, index)
        }

        return result
    }

    override fun transformCanvasToLocal(
        posOnCanvas: GVector2,
        result: GVector2?, index: Int
    ): GVector2? {
        @Suppress("NAME_SHADOWING") val result: GVector2 =
            result ?: (posOnCanvas as ICopyable).reflectCopy() as GVector2
        // start the chain from the input position
        result.x = posOnCanvas.x
        result.y = posOnCanvas.y

        // Reverse order undoes the chain: if A then B maps local to canvas, the way back runs B
        // first, then A.
        for (t in transforms.reversed()) {
            t.transformCanvasToLocal(result, result, index)
        }

        return result
    }
}
