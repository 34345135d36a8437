/*
 * Returns CWritableImage.create(64, 64) on every call, as a zero-argument function.
 */
package com.telvifen.graphics

internal object SquareImage64Factory : () -> CWritableImage {
    override fun invoke(): CWritableImage {
        return CWritableImage.create(64, 64)
    }
}
