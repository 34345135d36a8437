/*
 * Converts a nullable BufferedImage to a CWritableImage and passes null through.
 */
package com.telvifen.graphics

import java.awt.image.BufferedImage

/**
 * BufferedImage wrapper (nullable)
 */
fun BufferedImage?.toWritableImage(): CWritableImage? {
    if (this == null) {
        return null
    }
    return CWritableImage(this)
}
