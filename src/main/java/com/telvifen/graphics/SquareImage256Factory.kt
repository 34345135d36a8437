/*
 * Returns CWritableImage.create(256, 256) on every call, as a zero-argument function.
 */
package com.telvifen.graphics

internal object SquareImage256Factory : () -> CWritableImage {
    override fun invoke(): CWritableImage {
        return CWritableImage.create(256, 256)
    }
}
