/*
 * Returns CWritableImage.create(16, 16) on every call, as a zero-argument function.
 */
package com.telvifen.graphics

internal object SquareImage16Factory : () -> CWritableImage {
    override fun invoke(): CWritableImage {
        return CWritableImage.create(16, 16)
    }
}
