/*
 * Sorts bookmark labels by ascending vertical center of their static bounds; any other element
 * type fails the cast.
 */
package com.telvifen.cubism.view.palette.scene.parameterBookmark

import java.util.Comparator

class LabelYComparator<T>: Comparator<T> {

    override fun compare(o1: T?, o2: T?): Int {
        val a = (o1 as CustomParameterBookmarkLabel).staticBoundArea.centerY
        val b = (o2 as CustomParameterBookmarkLabel).staticBoundArea.centerY
        return compareValues(a, b)
    }

}
