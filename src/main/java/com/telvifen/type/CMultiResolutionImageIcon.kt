package com.telvifen.type

import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.MultiResolutionImage
import com.telvifen.graphics.ResolutionImageSet
import java.io.File
import javax.imageio.ImageIO

/**
 * An icon with one image per screen scale; the variant that fits the screen is drawn.
 * Without images (before [setPath]) it is empty.
 */
class CMultiResolutionImageIcon : CIcon {

    /** Shown in logs and debug views */
    var name: String = ""
        private set

    constructor() : super() {
        // Empty until setPath gives it images.
        jIcon = empty().jIcon
    }

    /**
     * An icon made from image files of one picture at several sizes; the smallest is the 100%
     * image and the others count by their width relative to it.
     */
    constructor(name: String, files: Array<File>) : super() {
        this.name = name
        // A file ImageIO cannot read gets width 0 and is dropped on the next line.
        val widths = files.associateWith { file -> ImageIO.read(file)?.width ?: 0 }
        val sorted = files.filter { widths.getValue(it) > 0 }.sortedBy { widths.getValue(it) }
        // Throws IllegalArgumentException when no file is readable, so base below is never 0.
        require(sorted.isNotEmpty()) { "no readable image : $name" }
        val base = widths.getValue(sorted[0]).toFloat()
        val image = MultiResolutionImage(false)
        for (file in sorted) {
            // The scale is the width relative to the smallest. For example, widths 32, 48 and 64
            // give 1.0, 1.5 and 2.0.
            image.addImage(widths.getValue(file) / base, file.toURI().toURL())
        }
        jIcon = CIcon(image).jIcon
    }

    /**
     * Loads the image set of [path] (res/<path> with its .scale-NNN variants).
     */
    fun setPath(path: String) {
        name = path
        // Replaces the painted icon; name follows the path so logs show the current source.
        jIcon = HiDPIUtils.createIcon(ResolutionImageSet(path)).jIcon
    }
}
