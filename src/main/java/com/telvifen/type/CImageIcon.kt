package com.telvifen.type

import com.telvifen.graphics.CWritableImage
import java.net.URL
import javax.swing.ImageIcon

/**
 * An icon showing one image at its own size. An icon made from a [CWritableImage] shows what is
 * later drawn into that image.
 */
class CImageIcon : CIcon {

    constructor(image: CWritableImage) : super() {
        // ImageIcon keeps the buffer itself, so later drawing into image shows in this icon.
        jIcon = ImageIcon(image.jBufferedImage)
    }

    constructor(url: URL) : super() {
        jIcon = ImageIcon(CWritableImage.load(url).jBufferedImage)
    }
}
