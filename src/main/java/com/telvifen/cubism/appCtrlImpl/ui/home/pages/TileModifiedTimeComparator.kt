/*
 * Orders home page entries newest first by the last-modified time of each entry's file.
 */
package com.telvifen.cubism.appCtrlImpl.ui.home.pages

import java.util.Comparator

class TileModifiedTimeComparator<T> : Comparator<HomePage.Entry> {
    /**
     * The second entry's time is compared with the first's, so a larger timestamp gives a negative
     * result and sorts first.
     */
    override fun compare(first: HomePage.Entry, second: HomePage.Entry) =
        compareValues(second.file().lastModified(), first.file().lastModified())
}
