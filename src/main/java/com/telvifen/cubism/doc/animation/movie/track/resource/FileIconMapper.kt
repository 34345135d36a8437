/*
 * Turns a File into its icon through CIcon.fromFile, usable wherever a (File) -> CIcon? function
 * is expected.
 */
package com.telvifen.cubism.doc.animation.movie.track.resource

import com.telvifen.type.CIcon
import java.io.File

private object FileIconMapper : (File) -> CIcon? {
    fun toIcon(file: File): CIcon? {
        return CIcon.fromFile(file)
    }

    override fun invoke(file: File): CIcon? {
        return toIcon(file)
    }
}
