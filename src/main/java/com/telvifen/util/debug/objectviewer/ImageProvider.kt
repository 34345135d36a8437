/*
 * Declares one method that returns a BufferedImage on request.
 */
package com.telvifen.util.debug.objectviewer

import java.awt.image.BufferedImage

interface ImageProvider {
    fun getImage(): BufferedImage
}
