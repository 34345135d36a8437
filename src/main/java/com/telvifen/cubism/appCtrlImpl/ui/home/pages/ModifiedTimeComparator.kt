/*
 * Orders files newest first by last-modified time.
 */
package com.telvifen.cubism.appCtrlImpl.ui.home.pages

import java.io.File
import java.util.Comparator

class ModifiedTimeComparator<T> : Comparator<File> {
    override fun compare(first: File, second: File): Int {
        // The arguments are swapped: a file modified at 200 compared with one modified at 100
        // gives a negative result, so the newer file sorts first.
        return compareValues(second.lastModified(), first.lastModified())
    }
}
