package com.telvifen.graphics

internal object CWritableImage2 : () -> CWritableImage {
    override fun invoke(): CWritableImage {
        // Makes a fresh 16x16 image on every call.
        return CWritableImage.create(16, 16)
    }
}
