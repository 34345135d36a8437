/*
 * Compares files by name only, case-sensitively via String.compareTo, so parent directories have
 * no effect on the order.
 */
package com.telvifen.ui.event.filedrop

import java.io.File

/**
 * 複数のファイルがドロップされた時にソートしたいときに使うComparator
 */
class FileNameComparator :Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        val a = o1.name
        val b = o2.name
        return a.compareTo(b)
    }
}
