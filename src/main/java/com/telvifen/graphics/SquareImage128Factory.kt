/*
 * Returns CWritableImage.create(128, 128) on every call, as a zero-argument function.
 */
package com.telvifen.graphics

internal object SquareImage128Factory : () -> CWritableImage {
    override fun invoke(): CWritableImage {
        return CWritableImage.create(128, 128)
    }
}
