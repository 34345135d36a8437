/*
 * Orders files only by their names without extension, so extensions never affect ordering.
 */
package com.telvifen.cubism.view.palette.template

import java.io.File

class FileNameComparator : Comparator<File> {

    override fun compare(first: File, second: File): Int =
        compareValues(first.nameWithoutExtension, second.nameWithoutExtension)
}
