/*
 * Orders files by the number parsed from the end of each file's name with its extension removed;
 * the rest of the name is ignored.
 */
package com.telvifen.cubism.doc.animation.movie.track.resource

import com.telvifen.util.NameUtils
import java.io.File

class FileNameComparator : kotlin.Comparator<File> {
    override fun compare(file: File, t1: File): Int {
        val id1 = NameUtils.parseTrailingNumber(file.nameWithoutExtension)
        val id2 = NameUtils.parseTrailingNumber(t1.nameWithoutExtension)
        // Files whose trailing numbers are equal compare as equal, so their relative order depends
        // on the sorting algorithm.
        return compareValues(id1, id2)
    }
}
