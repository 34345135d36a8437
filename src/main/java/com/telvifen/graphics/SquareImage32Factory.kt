/*
 * Returns CWritableImage.create(32, 32) on every call, as a zero-argument function.
 */
package com.telvifen.graphics

internal object SquareImage32Factory : () -> CWritableImage {
    override fun invoke(): CWritableImage {
        return CWritableImage.create(32, 32)
    }
}
