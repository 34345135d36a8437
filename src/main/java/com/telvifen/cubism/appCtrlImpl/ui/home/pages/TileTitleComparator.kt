/*
 * Orders home page entries by title in ascending natural order.
 */
package com.telvifen.cubism.appCtrlImpl.ui.home.pages

import java.util.Comparator

class TileTitleComparator<T> : Comparator<HomePage.Entry> {
    override fun compare(first: HomePage.Entry, second: HomePage.Entry): Int {
        // compareValues places a null title before any non-null title.
        return compareValues(first.title(), second.title())
    }
}
